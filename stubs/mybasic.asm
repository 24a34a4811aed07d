; mybasic.asm - stub IPL ROM of MY BASIC 4000 (slot R_4K, 32 bytes), written for this project:
; it starts the BS board's ROM at 2000.
        ORG 0
        JMP 2000H
