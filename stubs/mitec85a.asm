; mitec85a.asm - stub monitor ROM of the MITEC-85A (slot R_8A), written for this project.
; PPI at 7C-7F: port A drives the segments (low = lit), port C bits 5-0 the columns of digits 0-5.
; Keys: with port C's upper half as input, bit n of the lower half selects line n (keys 0-F on
; lines 0-3); with the lower half as input, bits 4 and 5 select lines 4 and 5 (the function keys).
; RAM 1800-1FFF and 7F00-7FFF.
VARS    EQU 7FF0H
STACK   EQU 7FF0H
START   EQU 1800H
        ORG 0
        JMP COLD
        ORG 24H         ; TRAP: the MON key and the step counter
        JMP BREAK
        ORG 2CH         ; RST 5.5: the INT key
        JMP INTKEY
        ORG 38H
        JMP BREAK
        ORG 40H
        INCLUDE monitor.inc
        INCLUDE step85.inc
INIT:   MVI A,80H       ; all outputs; the mode word also disarms the step counter
        OUT 7FH
        MVI A,08H       ; unmask RST 5.5-7.5
        SIM
        RET
ADRHI:  MOV A,H
        JMP HEX2
; SCAN: lights the six digits, then reads the six key lines.
SCAN:   MVI A,80H
        OUT 7FH
        LXI H,DIG
        MVI C,20H
SCAN1:  MOV A,M
        CALL SEGOF
        CMA
        OUT 7CH
        MOV A,C
        OUT 7EH
        INX H
        MOV A,C
        RRC
        MOV C,A
        JNC SCAN1
        MVI A,0FFH      ; segments off while the lines are scanned
        OUT 7CH
        MVI B,0FFH
        MVI A,88H       ; port C upper half in
        OUT 7FH
        MVI C,1
        MVI E,0
SCAN2:  MOV A,C
        OUT 7EH
        IN 7EH
        RRC
        RRC
        RRC
        RRC
        CALL KEY4
        MOV A,C
        ADD A
        MOV C,A
        CPI 10H
        JNZ SCAN2
        MVI A,81H       ; port C lower half in
        OUT 7FH
        MVI E,16
        MVI A,10H
        OUT 7EH
        IN 7EH
        CALL KEY4
        MVI A,20H
        OUT 7EH
        IN 7EH
        CALL KEY4
        MVI A,80H
        OUT 7FH
        MOV A,B
        RET
; KEY4: low nibble of A = the keys of a line (low = pressed); E = the line's first index.
KEY4:   MVI D,4
KEY41:  RRC
        JNC KEY42
        INR E
        DCR D
        JNZ KEY41
        RET
KEY42:  MOV B,E
        MOV A,E
        ADD D
        MOV E,A
        RET
