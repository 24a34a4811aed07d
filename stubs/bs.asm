; bs.asm - stub ROM of the BS board (slot R_BS, 4K at 2000), written for this project: a screen
; editor. The BS PPI at 58-5B: port A reads the keyboard row that port C bits 0-3 select (low =
; pressed), port C bit 4 turns text mode on (off: the CPU may reach VRAM at 5C00-5DFF, 32 x 16
; characters). Keys typed on the BS keyboard appear on the screen; RET starts a line, BS erases.
; RUN 2000 from a trainer's monitor starts it; MY BASIC 4000's IPL jumps here.
CUR     EQU 9F00H       ; the cursor's VRAM address
LASTK   EQU 9F02H       ; the key index seen last, 0FFh for none
VRAM    EQU 5C00H
VEND    EQU 5E00H
        ORG 2000H
BSMON:  LXI SP,0A000H
        MVI A,92H       ; A and B in, C out
        OUT 5BH
        MVI A,0FFH
        STA LASTK
        CALL CLS
        LXI H,BANNER
        CALL PUTS
LOOP:   CALL GETKEY
        ORA A
        JZ LOOP
        CALL PUTCH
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
