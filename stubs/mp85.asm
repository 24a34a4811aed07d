; mp85.asm - stub monitor ROM of the MP-85 (slot R_85), written for this project. Keypad and
; display through the controller at 80/81, step counter and tape on the PPI at 7C-7F; RAM
; 7C00-83FF.
VARS    EQU 83F0H
STACK   EQU 83F0H
START   EQU 7C00H
DLONG   EQU 56          ; tape timing at 2 MHz
DSHORT  EQU 27
THRESH  EQU 20
        ORG 0
        JMP COLD
        ORG 24H
        JMP BREAK
        ORG 2CH
        JMP INTKEY
        ORG 38H
        JMP BREAK
        ORG 40H
        INCLUDE monitor.inc
        INCLUDE step85.inc
        INCLUDE kbd8279.inc
INIT2:  RET
        INCLUDE tape85.inc
