; mp85mk2.asm - stub monitor ROM of the MP-85mkII (slot R_86), written for this project: the
; MP-85 stub plus the serial channel at 65-67, which greets and echoes what it receives (RST 6.5).
; RAM 8000-FFFF.
VARS    EQU 0FFF0H
STACK   EQU 0FFF0H
START   EQU 8000H
DLONG   EQU 70          ; tape timing at 2.4576 MHz
DSHORT  EQU 33
THRESH  EQU 24
        ORG 0
        JMP COLD
        ORG 24H
        JMP BREAK
        ORG 2CH
        JMP INTKEY
        ORG 34H
        JMP SERIAL
        ORG 38H
        JMP BREAK
        ORG 40H
        INCLUDE monitor.inc
        INCLUDE step85.inc
        INCLUDE kbd8279.inc
INIT2:  MVI A,4EH       ; 8 bits, no parity, x16
        OUT 65H
        MVI A,37H       ; transmit and receive on
        OUT 65H
        LXI H,HELLO
INIT3:  MOV A,M
        ORA A
        RZ
        OUT 66H
        INX H
        JMP INIT3
HELLO:  DB 'MP-85mkII stub monitor',13,10,0
; SERIAL: echoes every byte waiting (a 0 means none).
SERIAL: PUSH PSW
SER1:   IN 66H
        ORA A
        JZ SER2
        OUT 66H
        JMP SER1
SER2:   POP PSW
        EI
        RET
        INCLUDE tape85.inc
