#!/usr/bin/env python3
"""A small two-pass 8080/8085 assembler for the stub ROMs (written for this project).

Usage: asm80.py source.asm output.bin [size]
Syntax: "label: MNEMONIC operands ; comment", ORG, EQU, DB (numbers, 'text'), DW, DS, INCLUDE.
Numbers: decimal, 0x.. or ..H; expressions may use + - * / & | >> << and labels; $ is the
current address. The output covers the lowest ORG to the highest byte, padded with 0xFF to size.
"""
import re
import sys

R8 = {'B': 0, 'C': 1, 'D': 2, 'E': 3, 'H': 4, 'L': 5, 'M': 6, 'A': 7}
RP = {'B': 0, 'D': 1, 'H': 2, 'SP': 3, 'PSW': 3}
IMPLIED = {'NOP': 0x00, 'RLC': 0x07, 'RRC': 0x0F, 'RAL': 0x17, 'RAR': 0x1F, 'RIM': 0x20,
           'DAA': 0x27, 'CMA': 0x2F, 'SIM': 0x30, 'STC': 0x37, 'CMC': 0x3F, 'HLT': 0x76,
           'RET': 0xC9, 'XCHG': 0xEB, 'XTHL': 0xE3, 'SPHL': 0xF9, 'PCHL': 0xE9, 'DI': 0xF3,
           'EI': 0xFB, 'RNZ': 0xC0, 'RZ': 0xC8, 'RNC': 0xD0, 'RC': 0xD8, 'RPO': 0xE0,
           'RPE': 0xE8, 'RP': 0xF0, 'RM': 0xF8}
ALU = {'ADD': 0x80, 'ADC': 0x88, 'SUB': 0x90, 'SBB': 0x98, 'ANA': 0xA0, 'XRA': 0xA8,
       'ORA': 0xB0, 'CMP': 0xB8}
IMM = {'ADI': 0xC6, 'ACI': 0xCE, 'SUI': 0xD6, 'SBI': 0xDE, 'ANI': 0xE6, 'XRI': 0xEE,
       'ORI': 0xF6, 'CPI': 0xFE, 'IN': 0xDB, 'OUT': 0xD3}
ADDR = {'JMP': 0xC3, 'JNZ': 0xC2, 'JZ': 0xCA, 'JNC': 0xD2, 'JC': 0xDA, 'JPO': 0xE2,
        'JPE': 0xEA, 'JP': 0xF2, 'JM': 0xFA, 'CALL': 0xCD, 'CNZ': 0xC4, 'CZ': 0xCC,
        'CNC': 0xD4, 'CC': 0xDC, 'LDA': 0x3A, 'STA': 0x32, 'LHLD': 0x2A, 'SHLD': 0x22}


def value(expr, symbols, here):
    out = ''
    for tok in re.findall(r"'.'|[0-9][0-9A-Fa-fxX]*[Hh]?|[A-Za-z_][A-Za-z0-9_]*|\$|\S", expr.strip()):
        if tok.startswith("'"):
            out += str(ord(tok[1]))
        elif tok[0].isdigit():
            out += str(int(tok[:-1], 16) if tok[-1] in 'hH' else int(tok, 0))
        elif tok == '$':
            out += str(here)
        elif tok[0].isalpha() or tok[0] == '_':
            out += str(symbols.get(tok.upper(), 0))
        else:
            out += tok
    return int(eval(out.replace('/', '//'))) & 0xffff


def strip(line):
    quote = False
    for i, ch in enumerate(line):
        if ch == "'":
            quote = not quote
        elif ch == ';' and not quote:
            return line[:i]
    return line


def split(operands):
    out, cur, quote = [], '', False
    for ch in operands:
        if ch == "'":
            quote = not quote
        if ch == ',' and not quote:
            out.append(cur.strip())
            cur = ''
        else:
            cur += ch
    if cur.strip():
        out.append(cur.strip())
    return out


def assemble(lines):
    symbols = {}
    for final in (False, True):
        here, code = 0, {}
        for raw in lines:
            line = strip(raw).rstrip()
            m = re.match(r'\s*([A-Za-z_][A-Za-z0-9_]*):', line)
            if m:
                symbols[m.group(1).upper()] = here
                line = line[m.end():]
            parts = line.strip().split(None, 1)
            if not parts:
                continue
            op, args = parts[0].upper(), split(parts[1]) if len(parts) > 1 else []
            v = lambda e: value(e, symbols, here) if final else 0
            if len(parts) > 1 and parts[1].upper().startswith('EQU'):
                symbols[op] = value(parts[1][3:], symbols, here)
                continue
            out = []
            if op == 'ORG':
                here = value(args[0], symbols, here)
                continue
            elif op == 'DS':
                here += value(args[0], symbols, here)
                continue
            elif op == 'DB':
                for a in args:
                    if a.startswith("'") and len(a) > 3:
                        out += [ord(c) for c in a[1:-1]]
                    else:
                        out.append(v(a) & 0xff)
            elif op == 'DW':
                for a in args:
                    out += [v(a) & 0xff, v(a) >> 8]
            elif op in IMPLIED:
                out = [IMPLIED[op]]
            elif op == 'MOV':
                out = [0x40 | R8[args[0].upper()] << 3 | R8[args[1].upper()]]
            elif op == 'MVI':
                out = [0x06 | R8[args[0].upper()] << 3, v(args[1]) & 0xff]
            elif op in ('INR', 'DCR'):
                out = [(0x04 if op == 'INR' else 0x05) | R8[args[0].upper()] << 3]
            elif op in ALU:
                out = [ALU[op] | R8[args[0].upper()]]
            elif op in IMM:
                out = [IMM[op], v(args[0]) & 0xff]
            elif op in ADDR:
                out = [ADDR[op], v(args[0]) & 0xff, v(args[0]) >> 8]
            elif op == 'LXI':
                out = [0x01 | RP[args[0].upper()] << 4, v(args[1]) & 0xff, v(args[1]) >> 8]
            elif op in ('INX', 'DCX', 'DAD', 'PUSH', 'POP'):
                base = {'INX': 0x03, 'DCX': 0x0B, 'DAD': 0x09, 'PUSH': 0xC5, 'POP': 0xC1}[op]
                out = [base | RP[args[0].upper()] << 4]
            elif op in ('LDAX', 'STAX'):
                out = [(0x0A if op == 'LDAX' else 0x02) | RP[args[0].upper()] << 4]
            elif op == 'RST':
                out = [0xC7 | v(args[0]) << 3]
            else:
                raise SystemExit('unknown: ' + raw)
            for b in out:
                code[here] = b
                here += 1
    return code


def read(path):
    import os
    lines = []
    for line in open(path).read().splitlines():
        parts = strip(line).split()
        if len(parts) == 2 and parts[0].upper() == 'INCLUDE':
            lines += read(os.path.join(os.path.dirname(path), parts[1]))
        else:
            lines.append(line)
    return lines


def main():
    code = assemble(read(sys.argv[1]))
    low, high = min(code), max(code) + 1
    size = int(sys.argv[3], 0) if len(sys.argv) > 3 else high - low
    image = bytearray([0xFF] * size)
    for addr, b in code.items():
        image[addr - low] = b
    open(sys.argv[2], 'wb').write(image)
    print('%s: %04X-%04X, %d bytes' % (sys.argv[2], low, high - 1, high - low))


if __name__ == '__main__':
    main()
