; bs.asm - stub ROM of the BS board (slot R_BS, 4K at 2000), written for this project: a screen
; editor. The BS PPI at 58-5B: port A reads the keyboard row that port C bits 0-3 select (low =
; pressed), port C bit 4 turns text mode on (off: the CPU may reach VRAM at 5C00-5DFF, 32 x 16
; characters). Keys typed on the BS keyboard appear on the screen; RET starts a line, BS erases.
; CTRL+S saves the screen to tape (port C bit 7), CTRL+L loads it (port B bit 6): each bit holds
; the line for one cell of 1/30.7 of a CRT frame, timed against the retrace bit (port B bit 7);
; a byte is a start bit, 8 data bits from bit 0 and 2 stop bits, after a leader of 1 bits.
; RUN 2000 from a trainer's monitor starts it; MY BASIC 4000's IPL jumps here.
CUR     EQU 9F00H       ; the cursor's VRAM address
LASTK   EQU 9F02H       ; the key index seen last, 0FFh for none
CELL    EQU 9F03H       ; the delay loop count of one tape bit
VRAM    EQU 5C00H
VEND    EQU 5E00H
        ORG 2000H
BSMON:  LXI SP,0A000H
        MVI A,92H       ; A and B in, C out
        OUT 5BH
        MVI A,0FFH
        STA LASTK
        CALL CLS
        CALL CALIB
        LXI H,BANNER
        CALL PUTS
LOOP:   CALL GETKEY
        ORA A
        JZ LOOP
        MOV B,A
        IN 59H          ; CTRL (bit 1, low) with S or L: the tape
        ANI 02H
        MOV A,B
        JNZ LOOP1
        CPI 'S'
        JZ TSAVE
        CPI 'L'
        JZ TLOAD
LOOP1:  CALL PUTCH
        JMP LOOP
BANNER: DB 'BS BOARD STUB EDITOR',13,0
; GETKEY: A = the character of a newly pressed key, or 0.
GETKEY: MVI B,0FFH
        MVI C,0
GK1:    MOV A,C
        ORI 10H         ; keep text mode on while the row is selected
        OUT 5AH
        IN 58H
        CPI 0FFH
        JZ GK3
        MOV D,A
        MOV A,C
        ADD A
        ADD A
        ADD A
        MOV B,A
GK2:    MOV A,D
        RRC
        MOV D,A
        JNC GK3
        INR B
        JMP GK2
GK3:    INR C
        MOV A,C
        CPI 10
        JNZ GK1
        LXI H,LASTK
        MOV A,B
        CMP M
        MVI A,0
        RZ
        MOV M,B
        MOV A,B
        CPI 80
        MVI A,0
        RNC
        LXI H,KEYS
        MOV A,L
        ADD B
        MOV L,A
        MVI A,0
        ADC H
        MOV H,A
        MOV A,M
        RET
; KEYS: the character of each key index (row * 8 + column).
KEYS:   DB '0123456789-^\@[];:,./ ABCDEFGHIJKLMNOPQRSTUVWXYZ'
        DB 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
        DB 13,8,0,0,0,0,0,0,0,0,0,0,0,0,0,0
PUTS:   MOV A,M
        ORA A
        RZ
        CALL PUTCH
        INX H
        JMP PUTS
; PUTCH: A at the cursor; 13 starts a line, 8 erases the character before the cursor.
PUTCH:  PUSH H
        PUSH PSW
        XRA A           ; text mode off: the CPU reaches VRAM
        OUT 5AH
        POP PSW
        LHLD CUR
        CPI 13
        JZ PC2
        CPI 8
        JZ PC3
        ANI 3FH
        MOV M,A
        INX H
PC1:    SHLD CUR
        MOV A,H
        CPI VEND/256
        CNC SCROLL
        MVI A,10H       ; text mode on
        OUT 5AH
        POP H
        RET
PC2:    MOV A,L         ; the next line's start
        ANI 0E0H
        ADI 20H
        MOV L,A
        MVI A,0
        ADC H
        MOV H,A
        JMP PC1
PC3:    MOV A,L
        ANI 1FH
        JZ PC1
        DCX H
        MVI M,20H
        JMP PC1
; SCROLL: every line moves up one, the last is cleared and takes the cursor.
SCROLL: LXI H,VRAM+32
        LXI D,VRAM
SC1:    MOV A,M
        STAX D
        INX H
        INX D
        MOV A,H
        CPI VEND/256
        JNZ SC1
        LXI H,VEND-32
        SHLD CUR
        MVI B,32
SC2:    MVI M,20H
        INX H
        DCR B
        JNZ SC2
        RET
; CLS: spaces everywhere, the cursor home.
CLS:    XRA A
        OUT 5AH
        LXI H,VRAM
CL1:    MVI M,20H
        INX H
        MOV A,H
        CPI VEND/256
        JNZ CL1
        LXI H,VRAM
        SHLD CUR
        MVI A,10H
        OUT 5AH
        RET
; CALIB: CELL = the loops of one CRT frame / 31, counted with the delay loop's instructions.
CALIB:  LXI D,0
CA1:    IN 59H          ; wait for the blank, then for the frame's start
        ANI 80H
        JNZ CA1
CA2:    IN 59H
        ANI 80H
        JZ CA2
CA3:    INX D
        MOV A,D
        ORA E
        IN 59H
        ANI 80H
        JNZ CA3
CA4:    INX D
        MOV A,D
        ORA E
        IN 59H
        ANI 80H
        JZ CA4
        XCHG            ; CELL = count * 33 / 1024
        MOV D,H
        MOV E,L
        MVI B,5
CA5:    ORA A
        MOV A,D
        RAR
        MOV D,A
        MOV A,E
        RAR
        MOV E,A
        DCR B
        JNZ CA5
        DAD D
        DAD H
        DAD H
        DAD H
        MOV A,H
        SUI 3           ; less the time a bit takes besides the loop
        STA CELL
        RET
; WAIT: one cell.
WAIT:   LDA CELL
HALFW:  MOV E,A
        MVI D,0
WA1:    DCX D
        IN 59H
        ANI 80H
        MOV A,D
        ORA E
        JNZ WA1
        RET
; SBIT: the line at the bit in carry for one cell, text mode kept.
SBIT:   MVI A,10H
        JNC SB1
        MVI A,90H
SB1:    OUT 5AH
        JMP WAIT
SBYTE:  MOV C,A
        ORA A
        CALL SBIT
        MVI B,8
SBY1:   MOV A,C
        RRC
        MOV C,A
        CALL SBIT
        DCR B
        JNZ SBY1
        STC
        CALL SBIT
        STC
        JMP SBIT
TSAVE:  MVI B,0         ; leader
TS1:    STC
        CALL SBIT
        DCR B
        JNZ TS1
        LXI H,VRAM
TS2:    MVI A,80H       ; text mode off to read VRAM, the line kept high
        OUT 5AH
        MOV A,M
        PUSH H
        CALL SBYTE
        POP H
        INX H
        MOV A,H
        CPI VEND/256
        JNZ TS2
        JMP LOOP
; LBYTE: A = the next byte, sampled in the middle of each cell after the start bit's edge.
LBYTE:  IN 59H
        ANI 40H
        JNZ LBYTE
        LDA CELL
        RRC
        ANI 7FH
        CALL HALFW
        MVI B,8
LB1:    CALL WAIT
        IN 59H
        RLC
        RLC
        MOV A,C
        RAR
        MOV C,A
        DCR B
        JNZ LB1
        CALL WAIT       ; into the stop bit
        MOV A,C
        RET
TLOAD:  IN 59H          ; wait for the tape's leader
        ANI 40H
        JZ TLOAD
        LXI H,VRAM
TL1:    PUSH H
        CALL LBYTE
        POP H
        PUSH PSW
        XRA A
        OUT 5AH
        POP PSW
        MOV M,A
        MVI A,10H
        OUT 5AH
        INX H
        MOV A,H
        CPI VEND/256
        JNZ TL1
        JMP LOOP
