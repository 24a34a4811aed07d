; mp80.asm - stub monitor ROM of the MP-80, written for this project: 512 bytes, the first 256
; for slot R_80 and the rest for USR0 (the cfg gives USR0 the same file at offset 256).
; PPI at 00-03: port C (low nibble) holds a digit's value, port B bits 7-3 (low) strobe digits
; 0-4 and select key lines 7-3, port A reads the keys (low = pressed). RAM 0200-09FF.
VARS    EQU 09F0H
STACK   EQU 09F0H
START   EQU 0200H
        ORG 0
        JMP COLD
        ORG 38H         ; RST 7: the MON and INT keys
        JMP BREAK
        INCLUDE monitor.inc
INIT:   MVI A,90H       ; A in, B and C out
        OUT 3
        RET
ADRHI:  MOV A,H         ; five digits: three of the 4K address, two of data
        JMP HEX1
STEP:   JMP LOOP        ; the 8080 board has no step counter
; SCAN: strobes digit i with its value while line 7-i is read; key index = i * 8 + bit.
SCAN:   MVI B,0FFH
        LXI H,DIG
        MVI C,80H
        MVI E,0
SCAN1:  MOV A,M
        OUT 2
        MOV A,C
        CMA
        OUT 1
        IN 0
        MOV D,A
        MVI A,0FFH
        OUT 1
        MOV A,D
        CPI 0FFH
        JZ SCAN3
        MOV A,E
        ADD A
        ADD A
        ADD A
        MOV B,A
SCAN2:  MOV A,D
        RRC
        MOV D,A
        JNC SCAN3
        INR B
        JMP SCAN2
SCAN3:  INX H
        INR E
        MOV A,C
        RRC
        MOV C,A
        MOV A,E
        CPI 5
        JNZ SCAN1
        MOV A,B
        RET
