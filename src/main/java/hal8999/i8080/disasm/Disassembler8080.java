/*
 * Renders 8080-family code as text in two ways. disassemble() traces the instruction at the live
 * program counter, and the static disassembleOne() lists one instruction from a raw byte array.
 * The tracer combines three sources: the registers array, read as each register's value before the
 * step; live values from ControlPort; and memory and port accesses that MemoryReader and PortState
 * hand out through a cursor. Each step calls setInterrupt() or setInterruptWithFlags() to reset
 * that cursor and the command accumulators, then disassemble() to print or skip, and getCommand()
 * afterwards. updateSkip(), storeValue() and setPortNames() steer which steps get printed.
 */
package hal8999.i8080.disasm;

import hal8999.util.Debug;
import java.util.Arrays;

/** i8080 逆アセンブルクラス */
public final class Disassembler8080
{
	/** レジスタの参照用テーブル */
	private final static int[][] registerIndexTable =
	{
		{ 4, 5, 6, 7, 8, 9, 14, 2 },	// MOV/MVI/INR/DCR/ALU
		{ 11, 12, 13, 1 },				// LDAX/STAX/DAD/LXI/INX/DCX
		{ 11, 12, 13, 10 },				// PUSH/POP
	};

	/** レジスタの名前一覧 */
	private final static String[] regNames =
	{
		"PC",   "SP",   "A",    "F",
		"B",    "C",    "D",    "E",
		"H",    "L",    "PSW",
		"B",    "D",    "H",    "M("
	};

	/** X(P) 形式レジスタ名 */
	private static String[] regPointerNames =
	{
		"PC(",  "SP(",  "A(",   "F(",
		"B(",   "C(",   "D(",   "E(",
		"H(",   "L(",   "PSW(",
		"B(",   "D(",   "H(",   "M("
	};

	/** 16bit レジスタの名前一覧 */
	private static String[] regPairNames =
	{
		"PC",   "SP",   "A",    "F",
		"B",    "C",    "D",    "E",
		"H",    "L",    "AF",
		"BC",   "DE",   "HL",   "(HL:"
	};

	/** メモリ参照形式レジスタ名 */
	private static String[] memRefNames =
	{
		"(PC:", "(SP:", "(A:",  "(F:",
		"(B:",  "(C:",  "(D:",  "(E:",
		"(H:",  "(L:",  "(AF:",
		"(BC:", "(DE:", "(HL:", "(HL:"
	};

	/** ローテート/シフト 系ニーモニック */
	private static String[] rotateNames = { " RLC  ", " RRC  ", " RAL  ", " RAR  " };
	/** INR/DCR ニーマニック */
	private static String[] incNames = { " INR  ", " DCR  " };
	/** INX/DCX ニーマニック */
	private static String[] incPairNames = { " INX  ", " DCX  " };
	/** ALU 系ニーモニック */
	private static String[] aluNames =
	{ " ADD  ", " ADC  ", " SUB  ", " SBB  ", " ANA  ", " XRA  ", " ORA  ", " CMP  " };
	/** ALU 系ニーモニック('データ即値' 系) */
	private static String[] aluImmNames =
	{ " ADI  ", " ACI  ", " SUI  ", " SBI  ", " ANI  ", " XRI  ", " ORI  ", " CPI  " };
	/** CALL系条件付判定 ニーモニック */
	private static String[] callCondNames =
	{ " CNZ  ", " CZ   ", " CNC  ", " CC   ", " CPO  ", " CPE  ", " CP   ", " CM   " };
	/** RET系条件付判定 ニーモニック */
	private static String[] retCondNames =
	{ " RNZ  ", " RZ   ", " RNC  ", " RC   ", " RPO  ", " RPE  ", " RP   ", " RM   " };
	/** JMP系条件付判定 ニーモニック */
	private static String[] jumpCondNames =
	{ " JNZ  ", " JZ   ", " JNC  ", " JC   ", " JPO  ", " JPE  ", " JP   ", " JM   ", "*JNX5 ", "*JX5  " };

	/** 各機種cpuに対応するフラグレジスタの設定表示テキスト */
	private final static String[] flagLabelsBase =
	{
		"P", "M", " ", "Z", null, null, " ", "H", null, null, "O", "E", null, null, " ", "C"
	};
	/**
	 * Used for CPU type 1: same as flagLabelsBase except that bit 5 is shown, as a blank when
	 * clear and N when set.
	 */
	private final static String[] flagLabelsMode1 =
	{
		"P", "M", " ", "Z", " ", "N", " ", "H", null, null, "O", "E", null, null, " ", "C"
	};
	/**
	 * Used for CPU type 2: adds bit 5 as X and bit 1 as V, the two bits that testFlag reads
	 * through flagBitIndex for condition codes 8 to 11.
	 */
	private final static String[] flagLabelsV =
	{
		"P", "M", " ", "Z", " ", "X", " ", "H", null, null, "O", "E", " ", "V", " ", "C"
	};

	/** i8085RIM命令ステータステキスト(MSB→LSB) */
	private final static String[] rimLabels =
	{
		"SID:0", "SID:1", "_I:-", "_I:7", "-", "6", "-", "5",
		"_IE:0", "_IE:1", "_M:-", "_M:7", "-", "6", "-", "5"
	};

	/** i8085SIM命令ステータステキスト(MSB→LSB) */
	private final static String[] simLabels =
	{
		"SOD:0", "SOD:1", "<SSI:0>", "<SSI:1>", null, null, "_R7:0", "_R7:1",
		"_<MSE:0>", "_<MSE:1>", "_M:-", "_M:7", "-", "6", "-", "5"
	};

	/** ポートデータのビット表示用デフォルトテキスト */
	private final static String[] sidBitLabels =
	{ "0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1", "0", "1" };

	/** 2進表記用のビットテキスト */
	private final static String[] hexBitLabels =
	{ "0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1", "0", "1" };

	/** 条件付き命令の条件名 */
	private final static String[] flagTestNames =
	{
		"<NZ", "< Z", "<NC", "< C", "<PO", "<PE", "< P", "< M", "<NX", "< X", "<NV", "< V"
	};

	/** flagTestNamesと対応するcpu内部でのフラグの取り出し用bitポジション */
	private final static int[] flagBitIndex =
	{
		6, 6,
		0, 0,
		2, 2,
		7, 7,
		5, 5,
		1, 1
	};

	/** 割り込みに関するメッセージ */
	private final static String[] interruptNames =
	{
		" == Interrupt<INTR> ==", " == Interrupt<RST 7.5> ==",
		" == Interrupt<RST 6.5> ==", " == Interrupt<RST 5.5> ==",
		" == Interrupt<TRAP> =="
	};

	/** CPU制御インタフェース */
	private ControlPort cpu;

	/** cpuタイプ */
	private int variant;
	/** cpuのフラグレジスタのテキスト表現( cpuタイプに対応 ) */
	private String[] flagLabels;

	/** メモリアクセス情報の読み出し用オブジェクト */
	MemoryReader memory;

	/** I/Oサポートクラス */
	PortState ports;

	/** EIが有効か */
	private boolean interruptEnabled;
	/** INTR割り込みで受け付けた命令コード */
	private int rstOpcode;
	/** 割り込みベクターの番号(-1:割り込み無し) */
	private int interruptLevel;
	/** 割り込みマスクの状態(-1:マスク情報なし) */
	private int flagIndex;

	/** レジスタの内容を保持するバッファ */
	int[] registers = new int[10];
	/** プログラムカウンタのキャッシュ */
	private int pc;

	/** 現在のステータスレジスタの内容 */
	private int flagsByte;
	/** トレース抑止フラグ */
	private boolean suppressed;
	/** 抑止せずに表示を行うPC(-1:未指定) */
	private int skipPosition = -1;
	/** 表示位置の候補となるPC */
	private int[] pcHistory = new int[4];
	/** 設定された状態(bit0:INTR, bit1:RST7.5, bit2:RST6.5, bit3:RST5.5, bit4TRAP) */
	private int stateBits;
	/** 前回表示時のプログラムカウンタ(まだ表示していなければ-2、スキップしていれば-1) */
	private int lastPosition = -2;
	/** 割り込み要因毎のコマンド値 */
	private int[] pendingValues = new int[5];
	/** disassemble()で利用するコマンド情報保持変数 */
	private int commandFlags;

	/** トレース表示フラグ */
	private boolean trace;
	/** 前回の呼出した時の処理 (-1:初期状態, 0:逆アセ表示,1:抑止表示) */
	private int state = -1;
	/** 出力ラベル */
	private String lineLabel, traceLabel, lineSuffix;
	/** 逆アセ・トレース表示用StringBuffer */
	private StringBuffer buf = new StringBuffer();

	/** 短縮形式のレジスタ名 */
	private final static String[] shortRegNames =
	{
		"PC",   "SP",   "A",    "F",
		"B",    "C",    "D",    "E",
		"H",    "L",    "PSW",
		"B",    "D",    "H",    "M"
	};

	/** ニーモニック部と動作部を1行に整形する */
	private static String formatLine(String mnemonic, String action)
	{
		// The mnemonic part, which starts with the ':' from joinOperands, passes through Debug.pad
		// with width 27, so the "; " separator and the action text start at the same column on
		// every line.
		return Debug.pad(mnemonic, ' ', 27) + "; " + action;
	}

	/** 命令バイト表示部を整形する */
	private static String formatArgs(String bytes)
	{
		// Byte column: ": " and then up to three hex bytes padded to width 12, so mnemonics line
		// up after one-, two- and three-byte instructions alike.
		return ": " + Debug.pad(bytes, ' ', 12);
	}

	/** 1バイト命令の命令バイト表示 */
	private static String formatOpcodeBytes(int opcode)
	{
		return formatArgs(Debug.toHex(opcode, 1));
	}

	/** 2バイト命令の命令バイト表示 */
	private static String formatOpcodeBytes(int opcode, int data)
	{
		return formatArgs(Debug.toHex(opcode, 1) + " " + Debug.toHex(data, 1));
	}

	/** 3バイト命令の命令バイト表示 */
	private static String formatOpcodeBytes(int opcode, int low, int high)
	{
		// Bytes appear in memory order, so an address operand's low byte comes before its high
		// byte, e.g. CD 34 12 for CALL 1234H.
		return formatArgs(Debug.toHex(opcode, 1) + " " + Debug.toHex(low, 1) + " " + Debug.toHex(high, 1));
	}

	/** ニーモニックとオペランドを連結する */
	private static String joinOperands(String mnemonic, String data, String option)
	{
		// With data and option the result is ':' + mnemonic + data + ',' + option, e.g. ": MOV
		// B,C". With only option it is ": JMP  1234H", which is why single-operand instructions
		// pass their operand as option and leave data null.
		StringBuffer sb = new StringBuffer(":");
		sb.append(mnemonic);

		if(data != null)
		{
			sb.append(data);
			if(option != null)
				sb.append(",").append(option);
		}
		else if(option != null)
		{
			sb.append(option);
		}
		return sb.toString();
	}

	/** 8bit値を、ビット毎のラベル(labels[bit位置*2 + bit値])で表記する */
	private static String formatBits(int value, String[] labels, String prefix, String suffix)
	{
		StringBuffer sb = new StringBuffer();
		if(prefix != null)
			sb.append(prefix);

		for(int i = 0; i < 8; i++)
		{
			// Walks from the most significant bit (i = 0 tests bit 7) down to bit 0 and picks
			// labels[2*i + bit]; a null label prints nothing. Example: 0x80 with hexBitLabels
			// gives 1, then 0, 0, 0, then "_0" at i = 4, then 0, 0, 0, i.e. "1000_0000".
			String label = labels[(i << 1) | ((value >>> (7 - i)) & 1)];
			if(label != null)
				sb.append(label);
		}

		if(suffix != null)
			sb.append(suffix);
		return sb.toString();
	}

	/** 逆アセ用コンストラクタ */
	Disassembler8080(ControlPort cpu, Memory memory, IoBus ioBus)
	{
		this.cpu = cpu;

		variant = cpu.getProcessorType();
		// MemoryReader and PortState are created over the given memory and I/O bus; they hold the
		// mark arrays, port labels, access cursor and command accumulators that the later methods
		// read and reset.
		this.memory = new MemoryReader(memory);
		this.ports = new PortState(ioBus);

		// The processor type picks the flag-text table and the starting mask state. Types 0 and 1
		// set flagIndex to -1, so appendInterruptStatus prints dashes. Type 2 starts with mask 0,
		// so the SOD and IM fields appear. Only these three types assign a flag table.
		switch (variant)
		{
			case 0:
				flagLabels = flagLabelsBase;
				flagIndex = -1;
				break;
			case 1:
				flagLabels = flagLabelsMode1;
				flagIndex = -1;
				break;
			case 2:
				flagLabels = flagLabelsV;
				flagIndex = 0;
				break;
			default:
				break;
		}

		// Installs the default labels so that lineLabel, traceLabel and lineSuffix are set before
		// the first print.
		setLabels((String[])null);
	}

	// ストリーム用の出力ラベル設定
	final void setLabels(String[] clabels)
	{
		// Settings.defaultLabels[0] is appended to every custom prefix. When clabels and
		// clabels[0] are non-null the array needs at least three entries: [0] is the line suffix,
		// [1] a prefix for disassembly lines and [2] a prefix for register lines; a null [2] makes
		// register lines reuse the line label. A null array or a null [0] restores the defaults
		// with an empty suffix.
		String clf = Settings.defaultLabels[0];

		// デフォルトの出力ライン付加文字列を設定する
		if(clabels == null || clabels[0] == null)
		{
			lineSuffix = "";
			lineLabel = traceLabel = clf;
		}
		else
		{
			lineSuffix = clabels[0];
			lineLabel = clabels[1]==null ? clf:clabels[1]+clf;
			traceLabel = clabels[2]==null ? lineLabel:clabels[2]+clf;
		}
	}

	/**
	 * 逆アセ表示の抑止を設定する
	 * @param brp
	 * <UL>
	 * <LI>-1 … 抑止を解除する
	 * <LI>0  … 無条件に抑止する
	 * <LI>それ以外 … brp番目の表示位置候補のPCに達するまで抑止する
	 * </UL>
	 */
	final void updateSkip(int brp)
	{
		// Every call marks the last position as skipped (-1), so getPosition reports -1 until
		// disassemble prints a line again.
		lastPosition = -1;

		// brp == -1 の場合は、抑制を解除
		if(brp == -1)
		{
			suppressed = false;
			skipPosition = -1;
			state = -1;
		}
		// brp == 0 の場合、無条件に抑制
		else if(brp == 0)
		{
			suppressed = true;
			skipPosition = -1;
		}
		// それ以外は、指定されたpc位置まで抑制
		else
		{
			// brp indexes pcHistory, which disassemble fills through setPcSlots. Slots 0 and 1
			// always hold the instruction's pc. Slots 2 and 3 hold a return or fall-through
			// address after calls, RST and interrupts, and slot 3 does so after conditional jumps.
			// Only 1 to 3 stay inside the four-slot array here.
			int skpos = pcHistory[brp];

			// If the previous call printed a line (state 0) and the target differs from the
			// current pc, the flag becomes false and skipPosition keeps the target, so disassemble
			// may return early until the PC reaches it. Otherwise the flag is true and
			// skipPosition is cleared, and disassemble never takes its early return.
			suppressed =
				(state != 0 || (state == 0 && skpos == pc));
			skipPosition = suppressed ? -1 : skpos;
		}
	}

	/**
	 * トレース処理をリセットする
	 * @param resetb true:未表示状態(-2)に戻す
	 */
	final void reset(boolean resetb)
	{
		// Unlike updateSkip, this leaves the suppression flag and skipPosition as they are. State
		// -1 makes the next printed line come after a register line and without a "skipped" note.
		lastPosition = resetb ? -2:-1;

		// 状態を初期状態にセット(-1に設定する)
		state = -1;
	}

	/**
	 * 割り込み状態を設定する
	 *
	 * @param ienable		INTR割り込みの許可 / 禁止
	 * @param pulse			割り込み情報（上位:割り込み番号、下位8bit:命令コード、-1:割り込み無し）
	 */
	final void setInterrupt(boolean ienable, int pulse)
	{
		interruptEnabled = ienable;

		// -1 means no interrupt this step: interruptLevel goes negative and rstOpcode keeps its
		// old value. Otherwise pulse packs the level above the opcode. For example 0x00FF gives
		// level 0 (INTR) with opcode FFH, and 0x0100 gives level 1, which disassemble shows as a
		// jump to 003CH.
		if(pulse == -1)
		{
			interruptLevel = pulse;
		}
		else
		{
			interruptLevel = pulse >>> 8;
			rstOpcode = pulse & 0b1111_1111;
		}

		// Resets all three command accumulators and rewinds the access cursor, so getCommand and
		// the recorded-access reads in the next disassemble cover this step only.
		commandFlags = 0;
		memory.commandFlags = 0;
		memory.pos = 0;
		ports.commandFlags = 0;
	}

	/** 割り込み情報と割り込みマスクの状態を登録する */
	final void setInterruptWithFlags(boolean ienable, int pulse, int statusFlags)
	{
		this.setInterrupt(ienable, pulse);
		// Runs after setInterrupt, which leaves flagIndex alone, and replaces the mask state
		// chosen in the constructor. -1 hides the SOD and IM fields in the register line; any
		// other value is decoded bit by bit by appendInterruptStatus.
		flagIndex = statusFlags;
	}

	/**
	 * I/Oポートのラベル情報を保存する
	 *
	 * @param code		6:入力ポート、7:出力ポート
	 * @param offset	先頭のポート番号
	 * @param length	ポート数
	 * @param labels	表示ラベル群
	 */
	final void setPortNames(int code, int offset, int length, String[] labels)
	{
		// Port numbers wrap at 256 through i & 0xff, so a range starting at FEH with length 4
		// labels ports FE, FF, 00 and 01. The same labels array is stored for every port in the
		// range, and formatPortInput reads it as 16 entries, two per bit from the MSB. Codes other
		// than 6 and 7 are ignored.
		switch (code)
		{
			case 6:
				{
					String[] arr = labels;
					int index = offset;
					int count = length;
					for (int i = index, endIndex = index + count; i < endIndex; ++i)
						ports.inLabels[i & 0xff] = arr;
				}
				break;
			case 7:
				{
					String[] arr = labels;
					int index = offset;
					int count = length;
					for (int i = index, endIndex = index + count; i < endIndex; ++i)
						ports.outLabels[i & 0xff] = arr;
				}
				break;
		}
	}

	/**
	 * 動的に値を書き換える
	 *
	 * @param code		書き換える対象の種類
	 * @param offset	先頭の位置
	 * @param length	書き換える個数
	 * @param value		書き換える値
	 */
	final void storeValue(int code, int offset, int length, int value)
	{
		// Codes 0 and 1 arm interrupt stops: a positive value sets the matching stateBits bit,
		// which makes disassemble print that interrupt level, and the value later becomes
		// commandFlags. Zero or a negative value clears the bit. Codes 2 to 7 fill mark arrays
		// over ranges that wrap at 64K for memory and at 256 for ports. Any other code changes
		// nothing.
		switch (code)
		{
			case 0:
				pendingValues[0] = value;
				if (value > 0) stateBits |= 0b01;
				else stateBits &= ~0b01;
				break;

			case 1:
				{
					// offset selects one of the four non-INTR sources and must be 0 to 3, which
					// maps to slot and bit 1 to 4, i.e. interruptLevel 1 (RST 7.5) to 4 (TRAP).
					// Example: offset 3 with value 5 sets pendingValues[4] = 5 and bit 0b10000.
					pendingValues[offset + 1] = value;
					int bit = offset + 1;
					if (value > 0) stateBits |= 0b01 << bit;
					else stateBits &= ~(0b01 << bit);
				}
				break;

			case 2:
			{
				MemoryReader memory1 = memory;
				int _v = value;
				// Memory addresses wrap at 0x10000, so offset FFFEH with length 3 marks FFFE, FFFF
				// and 0000. Codes 2 to 5 fill the read, write, fetch and execution marks; in this
				// class only execMarks is read, by disassemble.
				int endIndex = offset + length;
					for (int i = offset; i < endIndex; ++i)
						memory1.readMarks[i & 0xffff] = _v;
			}
			break;

			case 3:
			{
				MemoryReader memory1 = memory;
				int _v = value;
				int endIndex = offset + length;
					for (int i = offset; i < endIndex; ++i)
						memory1.writeMarks[i & 0xffff] = _v;
			}
			break;

			case 4:
			{
				MemoryReader memory1 = memory;
				int _v = value;
				int endIndex = offset + length;
					for (int i = offset; i < endIndex; ++i)
						memory1.fetchMarks[i & 0xffff] = _v;
			}
			break;

			case 5:
			{
				MemoryReader memory1 = memory;
				int _v = value;
				int endIndex = offset + length;
					for (int i = offset; i < endIndex; ++i)
						memory1.execMarks[i & 0xffff] = _v;
			}
			break;

			case 6:
				{
					PortState ports1 = ports;
					int _v = value;
					int endIndex = offset + length;
					for (int i = offset; i < endIndex; ++i)
						ports1.inMarks[i & 0xff] = _v;
				}
				break;

			case 7:
				{
					PortState ports1 = ports;
					int _v = value;
					int endIndex = offset + length;
					for (int i = offset; i < endIndex; ++i)
						ports1.outMarks[i & 0xff] = _v;
				}
				break;
		}
	}

	/**
	 * 動的に値を書き換える用の配列をクリアする
	 */
	final void clearState()
	{
		// Clears every mark, port label, pending value and armed interrupt bit. It leaves the
		// command accumulators and the current interrupt level alone, because setInterrupt resets
		// those for each step.
		stateBits = 0;

		Arrays.fill(pendingValues, 0);
		Arrays.fill(memory.readMarks, 0);
		Arrays.fill(memory.writeMarks, 0);
		Arrays.fill(memory.fetchMarks, 0);
		Arrays.fill(memory.execMarks, 0);
		Arrays.fill(ports.inLabels, null);
		Arrays.fill(ports.outLabels, null);
		Arrays.fill(ports.inMarks, 0);
		Arrays.fill(ports.outMarks, 0);
	}

	/**
	 * 現在のPC位置の命令の逆アセ・トレース表示を行う
	 *
	 * @param	refreshCommands	trueの場合は抑止判定を行わずに表示する
	 * @return  表示を行った場合true、抑止された場合false
	 */
	final boolean disassemble(boolean refreshCommands)
	{
		// 行頭のPC値
		pc = cpu.getRegister(0);

		// 抑止処理の判断
		if(!refreshCommands && !suppressed && pc != skipPosition &&
			(interruptLevel < 0 || ((stateBits >>> interruptLevel) & 0b1) != 1))
		{
			// 実行位置に設定されたコマンド値を取り込む
			memory.commandFlags |= memory.execMarks[pc];

			// The early return needs all of these: no forced refresh, the suppression flag false,
			// pc not equal to skipPosition, no armed bit for the current interrupt level, and no
			// positive command value. Inside that test execMarks[pc] is OR-ed into
			// memory.commandFlags first, so getCommand still reports it. A skipped call sets state
			// 1, and the next printed line is then preceded by "*** skipped ***".
			if(memory.commandFlags <= 0 && ports.commandFlags <= 0)
			{
				state = 1;
				return false;
			}
		}

		// 抑止状態からの表示の場合、抑止されていた旨を表示する
		if (state == 1)
			Debug.print(lineLabel, "*** skipped ***" + lineSuffix);

		// 前回の状態が表示状態でなければ、実行前のレジスタ状態を出力する
		if(trace || state != 0)
		{
			// When tracing, or when the previous call printed no disassembly line, a register line
			// comes first. It shows registers as PC, SP, PSW from A and F, then BC, DE and HL,
			// each built as high << 8 | low (e.g. A = 12H and F = 34H give PSW:1234).
			// appendInterruptStatus then adds the mask and EI/DI state.
			int stringLength = buf.length();
			buf.delete(0, stringLength);
			Debug.print(traceLabel,
				appendInterruptStatus(buf
					.append(Debug.toHex(registers[0], 2)).append(" SP:")
					.append(Debug.toHex(registers[1], 2)).append(" PSW:")
					.append(Debug.toHex((registers[2]<<8)|registers[3], 2))
					.append(" BC:").append(Debug.toHex((registers[4]<<8)|registers[5], 2))
					.append(" DE:").append(Debug.toHex((registers[6]<<8)|registers[7], 2))
					.append(" HL:").append(Debug.toHex((registers[8]<<8)|registers[9], 2))
					, flagIndex, interruptEnabled)
					.append(lineSuffix).toString()
			);
		}

		// フラグレジスタの取得
		flagsByte = cpu.getRegister(3);

		// Rewinds the access cursor. The decoder reads entries strictly in order through next(),
		// formatPeekByte (the address at the cursor, no advance) and formatNextWord (two values,
		// low byte first). Each case therefore has to consume entries in the order they are
		// stored.
		memory.pos = 0;

		if(interruptLevel >= 0)
		{
			// On an interrupt step, the command value that storeValue kept for that level becomes
			// this step's commandFlags.
			commandFlags = pendingValues[interruptLevel];
		}

		String clf = lineLabel;
		StringBuffer cls = new StringBuffer();
		StringBuffer head = new StringBuffer().append(Debug.toHex(registers[0], 2)).append(" ");

		// Fills all four PC candidates with the current pc. The call, RST, conditional-jump and
		// interrupt cases then overwrite slots 2 or 3, so that updateSkip can run on to a return
		// or fall-through address.
		setPcSlots(0, pc);

		String mp;

		decode:
		switch(interruptLevel)
		{
			// INTR割り込み
			case 0:
				// INTR shows the opcode the CPU accepted, not a fetched one, e.g. rstOpcode FFH
				// gives "RST 7:0038H": the number is bits 5-3 and the vector is opcode & 38H.
				head.append(formatArgs("** " + Debug.toHex(rstOpcode, 1)));
				mp = formatLine(joinOperands(interruptNames[0], null, null),
					Debug.toHex(rstOpcode, 1) + ":RST  " +
					((rstOpcode >>> 3) & 0b111) + ":00" + Debug.toHex(rstOpcode & 0x38, 1) + "H");
				break;

			// RST 7.5 / 6.5 / 5.5 / TRAP 割り込み
			case 1:
			case 2:
			case 3:
			case 4:
				{
					// The vector is 8 * (8 - level) + 4: level 1 gives 3CH (RST 7.5), 2 gives 34H,
					// 3 gives 2CH and 4 gives 24H (TRAP), matching interruptNames. The next two
					// recorded values, the first as the high byte, become PC candidates 2 and 3.
					int rstp = (8 * (8 - interruptLevel)) + 4;
					setPcSlots(2, (memory.next()<<8) | memory.next());
					head.append(formatArgs("**"));
					mp = formatLine(joinOperands(interruptNames[interruptLevel], null, null),
						"PC<-" + Debug.toHex(rstp, 2) + "H");
				}
				break;

			default:
			{
				// Normal step: the first recorded value is the opcode, and each case then consumes
				// its operand bytes. A case ending in plain break (variant-only opcodes on other
				// CPU types, and default) leaves this inner switch and reaches the
				// undefined-instruction line below; break decode jumps past it.
				int opcode = memory.next();

				// HALT中で同じPCにいる場合
				if(cpu.isHalted() && pc == registers[0])
				{
					// When the CPU is halted and the live PC still equals the PC in registers, a
					// halt marker line is printed and the opcode is not decoded again.
					head.append(formatOpcodeBytes(opcode));
					mp = formatLine(joinOperands(" $" + Debug.toHex(opcode, 1) + " ----  H A L T  ----", null, null), "");
					break decode;
				}

				switch(opcode)
				{
					case 0x00:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" NOP  ", null, null), "");
						break decode;

					case 0x01: case 0x11: case 0x21: case 0x31:
						{
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							// LXI takes the register pair from opcode bits 5-4 (21H >>> 4 = 2
							// selects H, 31H gives SP). Its operands are read low then high and
							// shown as a word, e.g. 21 34 12 gives "H,1234H".
							mp = formatLine(joinOperands(" LXI  ", formatRegOperand(1, opcode >>> 4),
								formatWordFromBytes(high, low, false)), "");
						}
						break decode;

					case 0x02: case 0x12:
						{
							head.append(formatOpcodeBytes(opcode));
							int pair = opcode >>> 4;
							// STAX names the pointer (B or D, from bits 5-4) with the address at
							// the cursor. The action names the same pair through regPairNames and
							// shows A's value from registers.
							mp = formatLine(joinOperands(" STAX ", null,
								regPointerNames[registerIndexTable[1][pair]] + formatPeekByte(memory) + ")"),
								"(" + regPairNames[registerIndexTable[2][pair]] + ")<-" + formatRegWithValue(2, false));
						}
						break decode;

					case 0x03: case 0x0B: case 0x13: case 0x1B: case 0x23: case 0x2B: case 0x33: case 0x3B:
						{
							head.append(formatOpcodeBytes(opcode));
							int pair = opcode >>> 4;
							// Bit 3 picks INX (0) or DCX (1), e.g. 0BH is DCX B. The operand shows
							// the pair's value from registers and the action its live value, e.g.
							// "BC<-1233H".
							mp = formatLine(joinOperands(incPairNames[(opcode >>> 3) & 1], null, formatRegValue(1, pair, false)),
								formatRegAssign(1, pair));
						}
						break decode;

					case 0x04: case 0x05: case 0x0C: case 0x0D: case 0x14: case 0x15: case 0x1C: case 0x1D:
					case 0x24: case 0x25: case 0x2C: case 0x2D: case 0x34: case 0x35: case 0x3C: case 0x3D:
						{
							head.append(formatOpcodeBytes(opcode));
							// Bits 5-3 name the register and bit 0 picks INR or DCR, e.g. 34H is
							// INR M. For M, the operand consumes the read value and the action
							// consumes the written one, each with the address at the cursor.
							int reg = (opcode >>> 3) & 0b111;
							mp = formatLine(joinOperands(incNames[opcode & 1], null, formatRegValue(0, reg, false)),
								formatRegAssign(0, reg));
						}
						break decode;

					case 0x06: case 0x0E: case 0x16: case 0x1E: case 0x26: case 0x2E: case 0x36: case 0x3E:
						{
							int data = memory.next();
							head.append(formatOpcodeBytes(opcode, data));
							// MVI takes one immediate byte. For 36H (MVI M), formatRegOperand then
							// adds the address of the entry that follows the immediate.
							mp = formatLine(joinOperands(" MVI  ", formatRegOperand(0, (opcode >>> 3) & 0b111),
								formatByteOperand(data)), "");
						}
						break decode;

					case 0x07: case 0x0F: case 0x17: case 0x1F:
						head.append(formatOpcodeBytes(opcode));
						// Bits 4-3 index rotateNames, e.g. 1FH gives RAR; A is shown before and
						// after.
						mp = formatLine(joinOperands(rotateNames[(opcode >>> 3) & 0b11], null, null), formatRegUpdate(2, false));
						break decode;

					case 0x08:
						// Opcodes decoded only for CPU type 2 test variant first. On other types
						// their plain break leads to the undefined-instruction line.
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							// DSUB shows HL minus BC from registers, then HL's live result.
							mp = formatLine(joinOperands("*DSUB ", null, null),
								regPairNames[13] + "<-" + formatRegPair(13) + "-" + formatRegPair(11)
								+ "=" + formatWordHex(cpu.getRegister(13), false));
							break decode;
						}
						break;

					case 0x09: case 0x19: case 0x29: case 0x39:
						head.append(formatOpcodeBytes(opcode));
						// DAD shows the added pair's value from registers, then HL before and
						// after.
						mp = formatLine(joinOperands(" DAD  ", null, formatRegValue(1, opcode >>> 4, false)),
							formatRegUpdate(13, false));
						break decode;

					case 0x0A: case 0x1A:
						{
							head.append(formatOpcodeBytes(opcode));
							// LDAX shows the pointer with the address at the cursor, then consumes
							// the loaded byte; the action shows A's live value.
							int reg = registerIndexTable[1][opcode >>> 4];
							mp = formatLine(joinOperands(" LDAX ", null,
								regPointerNames[reg] + formatPeekByte(memory) + "):" + formatNextByte(memory)),
								formatRegAssignCurrent(2));
						}
						break decode;

					case 0x10:
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							mp = formatLine(joinOperands("*ARHL ", null, null), formatRegUpdate(13, false));
							break decode;
						}
						break;

					case 0x18:
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							mp = formatLine(joinOperands("*RDEL ", null, null), formatRegUpdate(12, false));
							break decode;
						}
						break;

					case 0x20:
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							// RIM decodes A's live value one bit at a time with rimLabels, two
							// labels per bit, starting from the MSB.
							mp = formatLine(joinOperands(" RIM  ", null, null),
								regPairNames[2] + "<-" + formatBits(cpu.getRegister(2), rimLabels, null, null));
							break decode;
						}
						break;

					case 0x22:
						{
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							// SHLD, STA and LDA show their target as "(1234H)", built from the two
							// operand bytes.
							mp = formatLine(joinOperands(" SHLD ", null, formatWordFromBytes(high, low, false)),
								formatAddressOperand(high, low) + "<-" + formatRegPair(13));
						}
						break decode;

					case 0x27:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" DAA  ", null, null), formatRegUpdate(2, false));
						break decode;

					case 0x28:
						if(variant == 2)
						{
							int data = memory.next();
							head.append(formatOpcodeBytes(opcode, data));
							// LDHI and LDSI show HL or SP plus the immediate byte, then DE's live
							// result.
							mp = formatLine(joinOperands("*LDHI ", null, formatByteOperand(data)),
								regPairNames[12] + "<-" + formatRegPair(13) + "+" + formatByteOperand(data)
								+ "=" + formatWordHex(cpu.getRegister(12), false));
							break decode;
						}
						break;

					case 0x2A:
						{
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							// LHLD consumes the two loaded bytes through formatNextWord, low byte
							// first, so values 34H then 12H give 1234H.
							mp = formatLine(joinOperands(" LHLD ", null, formatWordFromBytes(high, low, false)),
								regPairNames[13] + "<-" + formatAddressOperand(high, low) + ":" + formatNextWord(memory));
						}
						break decode;

					case 0x2F:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" CMA  ", null, null), formatRegUpdate(2, false));
						break decode;

					case 0x30:
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							// SIM decodes A's value from registers with simLabels; the null pair
							// leaves out bit 5.
							mp = formatLine(joinOperands(" SIM  ", null, null), formatBits(registers[2], simLabels, null, null));
							break decode;
						}
						break;

					case 0x32:
						{
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(" STA  ", null, formatWordFromBytes(high, low, false)),
								formatAddressOperand(high, low) + "<-" + formatRegWithValue(2, false));
						}
						break decode;

					case 0x37:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" STC  ", null, null), formatRegUpdate(2, false));
						break decode;

					case 0x38:
						if(variant == 2)
						{
							int data = memory.next();
							head.append(formatOpcodeBytes(opcode, data));
							mp = formatLine(joinOperands("*LDSI ", null, formatByteOperand(data)),
								regPairNames[12] + "<-" + formatRegPair(1) + "+" + formatByteOperand(data)
								+ "=" + formatWordHex(cpu.getRegister(12), false));
							break decode;
						}
						break;

					case 0x3A:
						{
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(" LDA  ", null, formatWordFromBytes(high, low, false)),
								regNames[2] + "<-" + formatAddressOperand(high, low) + ":" + formatNextByte(memory));
						}
						break decode;

					case 0x3F:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" CMC  ", null, null), formatRegUpdate(2, false));
						break decode;

					case 0x40: case 0x41: case 0x42: case 0x43: case 0x44: case 0x45: case 0x46: case 0x47:
					case 0x48: case 0x49: case 0x4A: case 0x4B: case 0x4C: case 0x4D: case 0x4E: case 0x4F:
					case 0x50: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55: case 0x56: case 0x57:
					case 0x58: case 0x59: case 0x5A: case 0x5B: case 0x5C: case 0x5D: case 0x5E: case 0x5F:
					case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x66: case 0x67:
					case 0x68: case 0x69: case 0x6A: case 0x6B: case 0x6C: case 0x6D: case 0x6E: case 0x6F:
					case 0x70: case 0x71: case 0x72: case 0x73: case 0x74: case 0x75:            case 0x77:
					case 0x78: case 0x79: case 0x7A: case 0x7B: case 0x7C: case 0x7D: case 0x7E: case 0x7F:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" MOV  ", formatRegOperand(0, (opcode >>> 3) & 0b111),
							formatRegValue(0, opcode & 0b111, false)), "");
						break decode;

					case 0x76:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" HLT  ", null, null), "");
						break decode;

					case 0x80: case 0x81: case 0x82: case 0x83: case 0x84: case 0x85: case 0x86: case 0x87:
					case 0x88: case 0x89: case 0x8A: case 0x8B: case 0x8C: case 0x8D: case 0x8E: case 0x8F:
					case 0x90: case 0x91: case 0x92: case 0x93: case 0x94: case 0x95: case 0x96: case 0x97:
					case 0x98: case 0x99: case 0x9A: case 0x9B: case 0x9C: case 0x9D: case 0x9E: case 0x9F:
					case 0xA0: case 0xA1: case 0xA2: case 0xA3: case 0xA4: case 0xA5: case 0xA6: case 0xA7:
					case 0xA8: case 0xA9: case 0xAA: case 0xAB: case 0xAC: case 0xAD: case 0xAE: case 0xAF:
					case 0xB0: case 0xB1: case 0xB2: case 0xB3: case 0xB4: case 0xB5: case 0xB6: case 0xB7:
					case 0xB8: case 0xB9: case 0xBA: case 0xBB: case 0xBC: case 0xBD: case 0xBE: case 0xBF:
						{
							// 論理演算(ANA/XRA/ORA)は2進表記
							boolean binary = opcode >= 0xA0 && opcode < 0xB8;
							// Bits 5-3 select the operation and bits 2-0 the source, e.g. 90H is
							// SUB B. ANA, XRA and ORA (A0H-B7H) print the operand and A's old
							// value in binary. CMP (bits 5-3 all set) shows only A, because it
							// leaves A unchanged; the others show A before and after.
							head.append(formatOpcodeBytes(opcode));
							mp = formatLine(joinOperands(aluNames[(opcode >>> 3) & 0b111], null, formatRegValue(0, opcode & 0b111, binary)),
								(opcode & 0x38) == 0x38 ? formatRegWithValue(2, false) : formatRegUpdate(2, binary));
						}
						break decode;

					case 0xC0: case 0xC8: case 0xD0: case 0xD8: case 0xE0: case 0xE8: case 0xF0: case 0xF8:
						{
							int cond = (opcode >>> 3) & 0b111;
							head.append(formatOpcodeBytes(opcode));
							// A conditional RET shows whether its condition holds. Only when it
							// does are the popped return address and the stack entries shown and
							// consumed; otherwise the action is empty.
							mp = formatLine(joinOperands(retCondNames[cond], null, formatConditionFlag(cond)),
								testFlag(cond) ? formatReturnPc() : "");
						}
						break decode;

					case 0xC1: case 0xD1: case 0xE1: case 0xF1:
						{
							head.append(formatOpcodeBytes(opcode));
							// The pair comes from bits 5-4 through row 2 of the table, so F1H is
							// POP PSW. The action consumes the two popped bytes at the stack
							// address under the cursor, e.g. "AF<-(SP:FFFEH):1234H".
							int pair = (opcode >>> 4) & 0b11;
							String op = joinOperands(" POP  ", null, formatRegOperand(2, pair));
							int reg = registerIndexTable[2][pair];
							mp = formatLine(op,
								(pair == 6 ? regPairNames[reg] + formatPeekByte(memory) + ")" : regPairNames[reg])
								+ "<-" + formatMemRefValue(1));
						}
						break decode;

					case 0xC2: case 0xCA: case 0xD2: case 0xDA: case 0xE2: case 0xEA: case 0xF2: case 0xFA:
						{
							// A conditional jump may go on to the next instruction, so only slot 3
							// gets the fall-through address, the registers PC + 3.
							setPcSlots(3, registers[0] + 3);
							int cond = (opcode >>> 3) & 0b111;
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(jumpCondNames[cond], null,
								formatConditionFlag(cond) + formatWordFromBytes(high, low, false)), "");
						}
						break decode;

					case 0xC3:
						{
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(" JMP  ", null, formatWordFromBytes(high, low, false)), "");
						}
						break decode;

					case 0xC4: case 0xCC: case 0xD4: case 0xDC: case 0xE4: case 0xEC: case 0xF4: case 0xFC:
						{
							// Calls set slots 2 and 3 to the return address, the registers PC + 3,
							// so updateSkip(2) or updateSkip(3) runs until the called routine
							// returns there.
							setPcSlots(2, registers[0] + 3);
							int cond = (opcode >>> 3) & 0b111;
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(callCondNames[cond], null,
								formatConditionFlag(cond) + formatWordFromBytes(high, low, false)), "");
						}
						break decode;

					case 0xC5: case 0xD5: case 0xE5: case 0xF5:
						{
							// PUSH discards the first recorded entry, takes the address of the
							// second as the destination and then consumes it too. The action shows
							// the pushed pair from registers, e.g. C5H pushes BC.
							memory.next();
							String dest = memRefNames[1] + formatPeekByte(memory) + ")";
							memory.next();
							head.append(formatOpcodeBytes(opcode));
							int pair = (opcode >>> 4) & 0b11;
							mp = formatLine(joinOperands(" PUSH ", null, formatRegOperand(2, pair)),
								dest + "<-" + formatRegPair(registerIndexTable[2][pair]));
						}
						break decode;

					case 0xC6: case 0xCE: case 0xD6: case 0xDE: case 0xE6: case 0xEE: case 0xF6: case 0xFE:
						{
							// 論理演算(ANI/XRI/ORI)は2進表記
							boolean binary = opcode >= 0xE6 && opcode < 0xFE;
							// ANI, XRI and ORI (E6H, EEH, F6H) show the immediate and A's old
							// value in binary. CPI (FEH) leaves A unchanged, so only A is shown.
							int data = memory.next();
							head.append(formatOpcodeBytes(opcode, data));
							mp = formatLine(joinOperands(aluImmNames[(opcode >>> 3) & 0b111], null, formatByteHex(data, binary)),
								(opcode & 0x38) == 0x38 ? formatRegWithValue(2, false) : formatRegUpdate(2, binary));
						}
						break decode;

					case 0xC7: case 0xCF: case 0xD7: case 0xDF: case 0xE7: case 0xEF: case 0xF7: case 0xFF:
						// RST returns to the next byte, so slots 2 and 3 become PC + 1. The
						// operand prints the number and the vector, e.g. EFH gives "5:0028H".
						setPcSlots(2, registers[0] + 1);
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" RST  ", null,
							((opcode >>> 3) & 0b111) + ":00" + Debug.toHex(opcode & 0x38, 1) + "H"), "");
						break decode;

					case 0xC9:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" RET  ", null, null), formatReturnPc());
						break decode;

					case 0xCB:
						if(variant == 2)
						{
							setPcSlots(2, registers[0] + 1);
							head.append(formatOpcodeBytes(opcode));
							// RSTV always shows its fixed target; formatConditionFlag(11) reports
							// whether V, flag bit 1, is set.
							mp = formatLine(joinOperands("*RSTV ", null, formatConditionFlag(11)), "if (V) RST 40H");
							break decode;
						}
						break;

					case 0xCD:
						{
							setPcSlots(2, registers[0] + 3);
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(" CALL ", null, formatWordFromBytes(high, low, false)), "");
						}
						break decode;

					case 0xD3:
						{
							int data = memory.next();
							head.append(formatOpcodeBytes(opcode, data));
							// OUT shows the port, A's value from registers and PortState's data
							// byte split into bits, using the output labels set for PortState's
							// current port.
							mp = formatLine(joinOperands(" OUT  ", null, formatByteOperand(data)),
								formatPortOperand(data) + "<-" + formatRegWithValue(2, false) + " " + formatPortInput(7));
						}
						break decode;

					case 0xD9:
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							mp = formatLine(joinOperands("*SHLX ", null, null),
								formatMemRef(12) + "<-" + regPairNames[13] + ":" + formatWordHex(cpu.getRegister(13), false));
							break decode;
						}
						break;

					case 0xDB:
						{
							int data = memory.next();
							head.append(formatOpcodeBytes(opcode, data));
							// IN shows A's new value as PortState's data byte, then the same byte
							// bit by bit with the input labels of the current port.
							mp = formatLine(joinOperands(" IN   ", null, formatByteOperand(data)),
								regNames[2] + "<-" + formatPortOperand(data) + ":" + formatByteHex(ports.data, false)
								+ " " + formatPortInput(6));
						}
						break decode;

					case 0xDD: case 0xFD:
						if(variant == 2)
						{
							// 0DDH >>> 5 = 6 and 0FDH >>> 5 = 7, so the low bit picks entry 8
							// (JNX5) or 9 (JX5). flagBitIndex tests flag bit 5 for both.
							int cond = 8 | ((opcode >>> 5) & 1);
							int low = memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode, low, high));
							mp = formatLine(joinOperands(jumpCondNames[cond], null,
								formatConditionFlag(cond) + formatWordFromBytes(high, low, false)), "");
							break decode;
						}
						break;

					case 0xE3:
						{
							// XTHL labels the stack top with the address at the cursor. It takes
							// the first recorded value as the low byte, skips one entry and takes
							// the third as the high byte, and shows that word against HL from
							// registers.
							String top = formatMemRef(1);
							int low = memory.next();
							memory.next();
							int high = memory.next();
							head.append(formatOpcodeBytes(opcode));
							mp = formatLine(joinOperands(" XTHL ", null, null),
								top + ":" + formatWordFromBytes(high, low, false) + "<->" + formatRegPair(13));
						}
						break decode;

					case 0xE9:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" PCHL ", null, null),
							regNames[0] + "<-" + regPairNames[13] + ":" + formatWordHex(cpu.getRegister(13), false));
						break decode;

					case 0xEB:
						head.append(formatOpcodeBytes(opcode));
						// XCHG shows both pairs from registers, i.e. their values before the swap.
						mp = formatLine(joinOperands(" XCHG ", null, null), formatRegPair(12) + "<->" + formatRegPair(13));
						break decode;

					case 0xED:
						if(variant == 2)
						{
							head.append(formatOpcodeBytes(opcode));
							mp = formatLine(joinOperands("*LHLX ", null, null), regPairNames[13] + "<-" + formatMemRefValue(12));
							break decode;
						}
						break;

					case 0xF3:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" DI   ", null, null), "");
						break decode;

					case 0xF9:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" SPHL ", null, null),
							regNames[1] + "<-" + regPairNames[13] + ":" + formatWordHex(cpu.getRegister(13), false));
						break decode;

					case 0xFB:
						head.append(formatOpcodeBytes(opcode));
						mp = formatLine(joinOperands(" EI   ", null, null), "");
						break decode;

					default:
						break;
				}

				// 未定義命令
				head.append(formatOpcodeBytes(opcode));
				// Reached from default and from variant-only opcodes on other CPU types; only the
				// opcode byte is shown.
				mp = formatLine(joinOperands("?____ ****** ERROR ******", null, null), "");
				break;
			}
		}

		// The final line is the registers PC, the byte column and the mnemonic and action, padded
		// to 65 columns for type 2 and to 66 otherwise, followed by the live flags in brackets.
		// For example, F = 44H with the base table gives "[PZ E ]".
		Debug.print(clf,
			cls.append(Debug.pad(head.append(mp).toString(), ' ', variant == 2 ? 65 : 66))
				.append(formatBits(flagsByte, flagLabels, "[", "]"))
				.append(lineSuffix).toString());

		// 状態を逆アセ表示済みに設定する
		state = 0;
		// 次回表示ステータスの設定
		lastPosition = pc;

		// With state now 0, the next call prints no register line unless trace is on, and
		// getPosition returns this pc.
		return true;
	}

	/**
	 * 直前の逆アセで収集したコマンド値を取得する
	 */
	final int getCommand()
	{
		// OR of the interrupt-level command value and the memory and port accumulators, all zeroed
		// by setInterrupt. It is meant to be read after disassemble and before the next
		// setInterrupt.
		return commandFlags | memory.commandFlags | ports.commandFlags;
	}


	/**
	 * 直前に表示した行のプログラムカウンタ値の取得
	 *
	 * @return	逆アセ結果行頭のプログラムカウンタ値（スキップしていれば-1、未表示であれば-2）
	 */
	final int getPosition()
	{
		// -2 after construction or reset(true), -1 after updateSkip or reset(false), and otherwise
		// the pc of the last printed line.
		return lastPosition;
	}

	/**
	 * cpuのレジスタの状態文字列を取得する
	 *
	 * @return レジスタ内容を示す文字列情報
	 */
	final String formatRegisters()
	{
		// Unlike the register line in disassemble, this reads live values: the pairs through
		// register indices 10 to 13, and the mask and EI state from the CPU. It clears and reuses
		// buf, the same buffer disassemble uses for its register line.
		return appendInterruptStatus(
			buf
				.delete(0, buf.length())
				.append(Debug.toHex(cpu.getRegister(0), 2)).append(" SP:")
				.append(Debug.toHex(cpu.getRegister(1), 2)).append(" PSW:")
				.append(Debug.toHex(cpu.getRegister(10), 2)).append(" BC:")
				.append(Debug.toHex(cpu.getRegister(11), 2)).append(" DE:")
				.append(Debug.toHex(cpu.getRegister(12), 2)).append(" HL:")
				.append(Debug.toHex(cpu.getRegister(13), 2)), cpu.getInterruptMask(), cpu.isInterruptEnabled())
			.toString();
	}

	/**
	 * 割り込みマスク・許可状態を付加する
	 *
	 * @return 付加後のバッファ
	 */
	private static final StringBuffer appendInterruptStatus(StringBuffer buf, int highBits, boolean interruptEnabled)
	{
		// highBits -1 prints dashes in place of SOD and the masks. Otherwise bit 7 is SOD and bits
		// 2, 1 and 0 mask RST 7.5, 6.5 and 5.5, printed as *** when set. For example, 0x85 gives "
		// - SOD:1 IM:***:6.5:***" followed by the EI/DI tag.
		if (highBits == -1)
		{
			buf
			.append(interruptEnabled ? " - ---:- ---:---:---:--- <EI>":" - ---:- ---:---:---:--- <DI>");
		}
		else
		{
			buf
			.append(" - SOD:").append((highBits>>>7))
			.append((highBits&0b100) == 0 ? " IM:7.5":" IM:***")
			.append((highBits&0b010) == 0 ? ":6.5":":***")
			.append((highBits&0b001) == 0 ? ":5.5":":***")
			.append(interruptEnabled ? " <EI>":" <DI>");
		}
		return buf;
	}

	// ------------------- 内部逆アセ処理用メソッド ------------------------

	/**
	 * index以降の表示位置候補にPCを設定する
	 *
	 * @param index	設定する位置の開始インデックス
	 * @param pcpos	設定するPC
	 */
	private void setPcSlots(int index, int pcpos)
	{
		// Masks to 16 bits so that PC + 3 near the top wraps (FFFEH + 3 becomes 0001H), then
		// writes every slot from index to the end.
		pcpos &= 0xffff;
		for(; index < pcHistory.length; ++index)
		{
			pcHistory[index] = pcpos;
		}
	}

	/** レジスタ書式を取得する */
	private String formatRegOperand(int type, int regc)
	{
		// The type row turns an opcode field into a regNames index. Row 0 maps 0-7 to B, C, D, E,
		// H, L, M and A; rows 1 and 2 map pairs 0-3 to B, D, H and then SP or PSW. Code 6 gives M
		// only in row 0, where "M(" is closed after the address at the cursor, e.g. "M(8000H)".
		int regbits = registerIndexTable[type][regc];

		if(regc == 6)
		{
			return regNames[regbits]
				+ formatPeekByte(memory) + ")";
		}

		return regNames[regbits];
	}

	/** レジスタ書式を、現在値を含めて取得する */
	private String formatRegValue(int type, int regc, boolean ucase)
	{
		int regbits = registerIndexTable[type][regc];

		if(regc == 6)
		{
			// For M the value is the next recorded memory value, so this consumes one entry;
			// register operands consume none.
			return regNames[regbits]
				+ formatPeekByte(memory) + "):" + formatByteHex(memory.next(), ucase);
		}

		return formatRegWithValue(regbits, ucase);
	}


	/** レジスタ書式（regc）を、現在の値を含めて取得する */
	private String formatRegWithValue(int regc, boolean ucase)
	{
		// 16bit系レジスタ値
		if(regc < 2)
		{
			// Index ranges follow regNames: 0-1 are 16-bit (PC, SP), 2-9 are single bytes, and
			// 10-13 are pairs built from two bytes starting at 2 + (regc - 10) * 2. For example,
			// 12 (D) reads registers[6] and [7].
			return regNames[regc]
				+ ":" + formatWordHex(registers[regc], ucase);
		}
		// 8bit系レジスタ値
		if(regc < 10)
		{
			return regNames[regc]
				+ ":" + formatByteHex(registers[regc], ucase);
		}
		// レジスタペア値(2つの8bitレジスタの連結)
		else
		{
			int pos = 2 + ((regc-10)<<1);
			return regNames[regc]
				+ ":" + formatWordFromBytes(registers[pos], registers[pos+1], ucase);
		}
	}

	/** 16bitレジスタ名称（regc）を、現在の値を含めて取得する */
	private String formatRegPair(int regc)
	{
		if(regc < 2)
		{
			return regPairNames[regc]
				+ ":" + formatWordHex(registers[regc], false);
		}

		// Same pair arithmetic, but with regPairNames, e.g. 13 gives "HL:" plus the word from
		// registers[8] and [9].
		int pos = 2 + ((regc-10)<<1);
		return regPairNames[regc]
			+ ":" + formatWordFromBytes(registers[pos], registers[pos+1], false);
	}

	/** メモリ参照を取得する */
	private String formatMemRef(int regc) {
		return memRefNames[regc] + formatPeekByte(memory) + ")";
	}

	/** メモリ参照とその値を取得する */
	private String formatMemRefValue(int regc) {

		// Peeks the address at the cursor, then consumes two values, low byte first, giving e.g.
		// "(SP:FFFEH):1234H".
		return memRefNames[regc] +
			formatPeekByte(memory) + "):" + formatNextWord(memory);
	}

	/** 即値8bitを取り出す */
	private static String formatNextByte(MemoryReader memory)
	{
		return formatByteHex(memory.next(), false);
	}

	/** 即値16bitを取り出す */
	private static String formatNextWord(MemoryReader memory)
	{
		MemoryReader memoryReader = memory;
		// Java evaluates operands left to right, so the first post-increment reads the low byte
		// and the second the high byte.
		return formatWordHex(
				((memoryReader.values[memoryReader.pos++]) | (memoryReader.values[memoryReader.pos++]<<8)), false);
	}

	/** 現在位置のアクセスアドレスを取得する */
	private static String formatPeekByte(MemoryReader memory)
	{
		// Does not advance pos, so the next next() or formatNextWord call still reads the value
		// that belongs to this address.
		return formatWordHex(memory.addresses[memory.pos], false);
	}

	/** hex8bit表記("00H"or"00000000B")を取得する */
	private static String formatByteHex(int data, boolean isByte)
	{
		// Binary form is eight digits with '_' after the high nibble and a B suffix, e.g. 5AH
		// gives "0101_1010B".
		return isByte ? formatBits(data, hexBitLabels, null, "B") : Debug.toHex(data, 1) + "H";
	}

	/** 一つの即値を取得する（内部処理は formatByteHex() 固定だが書式的意味を考慮） */
	private static String formatByteOperand(int data)
	{
		return formatByteHex(data, false);
	}

	/** hex16bit(word)表記("0000H"or"00000000_00000000B")を取得する */
	private static String formatWordHex(int data, boolean isByte)
	{
		// Binary form joins the two byte renderings with another '_', e.g. 1234H gives
		// "0001_0010_0011_0100B".
		return isByte ?	formatBits((data>>>8), hexBitLabels, null, null)
				+ formatBits(data & 0b1111_1111, hexBitLabels, "_", "B") :
				Debug.toHex(data, 2) + "H";
	}

	/** MSB / LSBから、hex16bit(word)表記("0000H"or"00000000_00000000B")を取得する */
	private static String formatWordFromBytes(int msb, int lsb, boolean isByte)
	{
		// Shift binds tighter than '|', so 12H and 34H give 1234H.
		return formatWordHex(msb << 8 | lsb, isByte);
	}

	/** IO参照の書式を取得する（16進値）("(00H)") */
	private static String formatPortOperand(int port)
	{
		return "(" + formatByteHex(port, false) + ")";
	}

	/** アドレス参照の書式を取得する("(0000H)") */
	private static String formatAddressOperand(int msb, int lsb)
	{
		return "(" + formatWordFromBytes(msb, lsb, false) + ")";
	}

	/** 条件の判定結果を示す文字列を取得する */
	private String formatConditionFlag(int conditionCode)
	{
		// ":True > " and ":False> " have the same width, so the operand column stays aligned
		// either way, e.g. "<NZ:True > ".
		return testFlag(conditionCode)
				? flagTestNames[conditionCode] + ":True > "
				: flagTestNames[conditionCode] + ":False> ";
	}

	/**
	 * レジスタまたはメモリへの代入結果の書式を取得する
	 *
	 * @param type 8/16bitのレジスタ毎に展開するためのテーブルへのインデクス
	 * @param regc レジスタコード
	 * @return 代入結果の文字列（INR/DCR/INX/DCXで利用）
	 */
	private String formatRegAssign(int type, int regc)
	{
		int regbits = registerIndexTable[type][regc];

		// メモリ参照の書式
		if(regc == 6)
		{
			// For M the result comes from the memory write. regPairNames[14] is "(HL:", so INR M
			// prints "(HL:8000H)<-" followed by the next recorded value.
			return regPairNames[regbits]
				+ formatPeekByte(memory) + ")<-" + formatNextByte(memory);
		}

		return formatRegAssignCurrent(regbits);
	}

	/** レジスタへの代入結果を、cpuの現在値から取得する */
	private String formatRegAssignCurrent(int regc)
	{
		// 16bit系レジスタ値
		if(regc < 2)
		{
			return regPairNames[regc]
				+ "<-" + formatWordHex(cpu.getRegister(regc), false);
		}
		// 8bit系レジスタ値
		if(regc < 10)
		{
			return regPairNames[regc]
				+ "<-" + formatByteOperand(cpu.getRegister(regc));
		}

		// レジスタペア値
		return regPairNames[regc]
			+ "<-" + formatWordHex(cpu.getRegister(regc), false);
	}

	/** 変化前と変化後の値を含む "HL:0000H<-0FFFH" 形式の書式を取得する */
	private String formatRegUpdate(int regc, boolean ucase)
	{
		// Left of "<-" is the value from registers and right is the live value; ucase applies only
		// to the old value, e.g. "A:0101_1010B<-0AH".
		if(regc < 2)
		{
			return regPairNames[regc]
				+ ":" + formatWordHex(registers[regc], ucase)
				+ "<-" + formatWordHex(cpu.getRegister(regc), false);
		}
		if(regc < 10)
		{
			return regPairNames[regc]
				+ ":" + formatByteHex(registers[regc], ucase)
				+ "<-" + formatByteOperand(cpu.getRegister(regc));
		}

		int pos = 2 + ((regc-10)<<1);
		return regPairNames[regc]
			+ ":" + formatWordFromBytes(registers[pos], registers[pos+1], ucase)
			+ "<-" + formatWordHex(cpu.getRegister(regc), false);
	}

	/** RET命令時のPCの動きを取得("PC<-(SP:0000H):0000H") */
	private String formatReturnPc() {
		return regPairNames[0]
			+ "<-" + formatMemRefValue(1);
	}

	/** ポートデータをラベル付きで取得する */
	private String formatPortInput(int code)
	{
		String[] labels;
		PortState ports = this.ports;
		switch (code)
		{
			// Labels come from the table registered for PortState's current port. Without one,
			// sidBitLabels prints plain 0/1 digits with '_' after the high nibble.
			case 6:	labels = ports.inLabels[ports.port]; break;
			case 7:	labels = ports.outLabels[ports.port]; break;
			default:	labels = null; break;
		}
		if (labels == null)
			labels = sidBitLabels;

		return formatBits(this.ports.data, labels, "[", "]");
	}

	/**
	 * フラグレジスタの値から条件を判定する
	 *
	 * @param flagCode	条件コード
	 * @return 条件の評価値
	 */
	private boolean testFlag(int flagCode)
	{
		// Even codes hold when their bit is clear and odd codes when it is set. flagBitIndex pairs
		// them with Z (6), C (0), P (2), S (7), bit 5 and bit 1 of flagsByte. For example, code 0
		// (NZ) with Z clear gives 0 ^ 0 = 0, which is true; code 1 (Z) with Z clear gives 1 ^ 0 =
		// 1, which is false.
		int tval = (flagCode & 1) ^ ((flagsByte >>> flagBitIndex[flagCode]) & 1);

		if ((tval & 1) == 0)
			return true;
		return false;
	}

	/**
	 * トレースの設定を行う
	 *
	 * @param isOn 有効にするか否か
	 * @return 設定した有効/無効状態
	 */
	final boolean setTrace(boolean isOn) {
		// With trace on, every printed line comes after a register line, not only the first line
		// after a skip or reset.
		return (trace = isOn);
	}

	// 文字関連の内部メソッド

	/**
	 * レジスタ名の取得
	 *
	 * @param type レジスタ種別
	 * @param regc レジスタコード
	 */
	private static String regShortName(int type, int regc)
	{
		// Same row mapping as formatRegOperand but without addresses, so code 6 in row 0 gives a
		// plain M.
		int regbits = registerIndexTable[type][regc];
		if(regc == 6 && type != 0)
		{
			return shortRegNames[regbits] + "0**H)";
		}

		return shortRegNames[regbits];
	}

	/**
	 * データ値(8bit)の取得
	 *
	 * @param isByte true:2進表記
	 */
	private static String formatBitsFromArray(int[] data, int startpos, boolean isByte)
	{
		// The hex form adds a leading 0 (e.g. 0FFH); the tracer's formatByteHex has no such
		// prefix.
		return isByte
			? formatBits(data[startpos], hexBitLabels, null, "B")
			: "0" + Debug.toHex(data[startpos], 1) + "H";
	}

	/**
	 * データ値(8bit)の取得
	 */
	private static String formatArrayByteDefault(int[] data, int startpos)
	{
		return formatBitsFromArray(data, startpos, false);
	}

	/**
	 * データ値(16bit)の取得
	 */
	private static String formatArrayWord(int[] data, int startpos)
	{
		// Little-endian: data[s] is the low byte, so bytes 34 12 give 01234H.
		return "0" + Debug.toHex((data[startpos]) | ((data[startpos+1])<<8), 2) + "H";
	}

	/** 指定されたニーモニックを文字列バッファに格納する */
	private static final void appendMnemonic(StringBuffer buf, String mnemonic)
	{
		appendMnemonicOperands(buf, mnemonic, null, null);
	}

	/** 指定されたニーモニック＆データを文字列バッファに格納する */
	private final static void appendMnemonicOperand(StringBuffer buf, String mnemonic, String data)
	{
		appendMnemonicOperands(buf, mnemonic, null, data);
	}

	/** 指定されたニーモニック＆データを文字列バッファに格納する */
	private final static void appendMnemonicOperands(StringBuffer buf, String mnemonic,
									String data, String option)
	{
		// 桁揃えの基準位置
		int pos = buf.length();

		buf.append(mnemonic);

		if(data != null) {
			buf.append(data);
			if(option != null)
				buf.append(",").append(option);
		}
		else
		{
			if(option != null)
				buf.append(option);
		}

		// Pads with spaces to 20 columns counted from where this call started writing, then adds
		// ';'. Text of 20 or more characters gets no padding.
		int objpos = pos + 20;
		pos = buf.length();
		while(pos < objpos) {buf.append(" "); ++pos;}

		buf.append(";");
	}

	/** データが不足している場合の出力文字列を扱う */
	private static final boolean appendInvalidIfShort(StringBuffer buf, int[] data, int pos)
	{
		// pos is the index of the last operand byte the instruction needs. When it lies past the
		// end, an incomplete-instruction marker is written and the caller sets next to 0.
		if (pos >= data.length)
		{
			appendMnemonic(buf, "?____ ___________");
			return true;
		}

		return false;
	}

	/**
	 * 指定されたデータ集合から1命令分の逆アセンブル表示を行う
	 *
	 * @param buf
	 * @param data
	 * @param pos
	 * @param rpos
	 * @param ended
	 * @param variant
	 * @return 次の命令の位置
	 */
	static int disassembleOne(
		StringBuffer buf,
		int[] data,
		int pos,	// ターゲットの命令を指す位置
		int rpos,	// データ先頭の番地
		boolean ended,
		int variant
	)
	{
		// Layout: address, " :", a thirteen-space byte column, ":". With a four-digit address the
		// hex bytes are written into that column after decoding. data[pos] must exist; only
		// operand bytes are range-checked.
		int posb = buf.length();

		// 番地と命令バイト表示欄
		buf.append(Debug.toHex(rpos + pos, 2))
			.append(" :             :");

		// 次の命令の位置（データ不足時は0）
		int next = pos + 1;
		int opcode = data[pos];

		switch (opcode)
		{
			case 0x00:
				appendMnemonic(buf, " NOP  ");
				break;

			case 0x01: case 0x11: case 0x21: case 0x31:
				// Three-byte instructions need data[next + 1], so a CALL at pos 0 in a two-byte
				// array ends with next = 0.
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperands(buf, " LXI  ", regShortName(1, opcode >>> 4), formatArrayWord(data, next));
				next += 2;
				break;

			case 0x02: case 0x12:
				appendMnemonicOperand(buf, " STAX ", regShortName(1, opcode >>> 4));
				break;

			case 0x03: case 0x0B: case 0x13: case 0x1B: case 0x23: case 0x2B: case 0x33: case 0x3B:
				appendMnemonicOperand(buf, incPairNames[(opcode >>> 3) & 1], regShortName(1, opcode >>> 4));
				break;

			case 0x04: case 0x05: case 0x0C: case 0x0D: case 0x14: case 0x15: case 0x1C: case 0x1D:
			case 0x24: case 0x25: case 0x2C: case 0x2D: case 0x34: case 0x35: case 0x3C: case 0x3D:
				appendMnemonicOperand(buf, incNames[opcode & 1], regShortName(0, (opcode >>> 3) & 0b111));
				break;

			case 0x06: case 0x0E: case 0x16: case 0x1E: case 0x26: case 0x2E: case 0x36: case 0x3E:
				if (appendInvalidIfShort(buf, data, next)) { next = 0; break; }
				appendMnemonicOperands(buf, " MVI  ", regShortName(0, (opcode >>> 3) & 0b111), formatBitsFromArray(data, next, false));
				next += 1;
				break;

			case 0x07: case 0x0F: case 0x17: case 0x1F:
				appendMnemonic(buf, rotateNames[(opcode >>> 3) & 0b11]);
				break;

			case 0x08:
				if (variant == 2) appendMnemonic(buf, "*DSUB ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0x09: case 0x19: case 0x29: case 0x39:
				appendMnemonicOperand(buf, " DAD  ", regShortName(1, opcode >>> 4));
				break;

			case 0x0A: case 0x1A:
				appendMnemonicOperand(buf, " LDAX ", regShortName(1, opcode >>> 4));
				break;

			case 0x10:
				if (variant == 2) appendMnemonic(buf, "*ARHL ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0x18:
				if (variant == 2) appendMnemonic(buf, "*RDEL ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0x20:
				if (variant == 2) appendMnemonic(buf, "+RIM  ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0x22:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, " SHLD ", formatArrayWord(data, next));
				next += 2;
				break;

			case 0x27:
				appendMnemonic(buf, " DAA  ");
				break;

			case 0x28:
				if (variant == 2)
				{
					if (appendInvalidIfShort(buf, data, next)) { next = 0; break; }
					appendMnemonicOperand(buf, "*LDHI ", formatArrayByteDefault(data, next));
					next += 1;
					break;
				}
				appendMnemonic(buf, "?____ ___________");
				break;

			case 0x2A:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, " LHLD ", formatArrayWord(data, next));
				next += 2;
				break;

			case 0x2F:
				appendMnemonic(buf, " CMA  ");
				break;

			case 0x30:
				if (variant == 2) appendMnemonic(buf, "+SIM  ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0x32:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, " STA  ", formatArrayWord(data, next));
				next += 2;
				break;

			case 0x37:
				appendMnemonic(buf, " STC  ");
				break;

			case 0x38:
				if (variant == 2)
				{
					if (appendInvalidIfShort(buf, data, next)) { next = 0; break; }
					appendMnemonicOperand(buf, "*LDSI ", formatArrayByteDefault(data, next));
					next += 1;
					break;
				}
				appendMnemonic(buf, "?____ ___________");
				break;

			case 0x3A:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, " LDA  ", formatArrayWord(data, next));
				next += 2;
				break;

			case 0x3F:
				appendMnemonic(buf, " CMC  ");
				break;

			case 0x40: case 0x41: case 0x42: case 0x43: case 0x44: case 0x45: case 0x46: case 0x47:
			case 0x48: case 0x49: case 0x4A: case 0x4B: case 0x4C: case 0x4D: case 0x4E: case 0x4F:
			case 0x50: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55: case 0x56: case 0x57:
			case 0x58: case 0x59: case 0x5A: case 0x5B: case 0x5C: case 0x5D: case 0x5E: case 0x5F:
			case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x66: case 0x67:
			case 0x68: case 0x69: case 0x6A: case 0x6B: case 0x6C: case 0x6D: case 0x6E: case 0x6F:
			case 0x70: case 0x71: case 0x72: case 0x73: case 0x74: case 0x75:            case 0x77:
			case 0x78: case 0x79: case 0x7A: case 0x7B: case 0x7C: case 0x7D: case 0x7E: case 0x7F:
				{
					String regDst = regShortName(0, (opcode >>> 3) & 0b111);
					String regSrc = regShortName(0, opcode & 0b111);
					appendMnemonicOperands(buf, " MOV  ", regDst, regSrc);
				}
				break;

			case 0x76:
				appendMnemonic(buf, " HLT  ");
				break;

			case 0x80: case 0x81: case 0x82: case 0x83: case 0x84: case 0x85: case 0x86: case 0x87:
			case 0x88: case 0x89: case 0x8A: case 0x8B: case 0x8C: case 0x8D: case 0x8E: case 0x8F:
			case 0x90: case 0x91: case 0x92: case 0x93: case 0x94: case 0x95: case 0x96: case 0x97:
			case 0x98: case 0x99: case 0x9A: case 0x9B: case 0x9C: case 0x9D: case 0x9E: case 0x9F:
			case 0xA0: case 0xA1: case 0xA2: case 0xA3: case 0xA4: case 0xA5: case 0xA6: case 0xA7:
			case 0xA8: case 0xA9: case 0xAA: case 0xAB: case 0xAC: case 0xAD: case 0xAE: case 0xAF:
			case 0xB0: case 0xB1: case 0xB2: case 0xB3: case 0xB4: case 0xB5: case 0xB6: case 0xB7:
			case 0xB8: case 0xB9: case 0xBA: case 0xBB: case 0xBC: case 0xBD: case 0xBE: case 0xBF:
				appendMnemonicOperand(buf, aluNames[(opcode >>> 3) & 0b111], regShortName(0, opcode & 0b111));
				break;

			case 0xC0: case 0xC8: case 0xD0: case 0xD8: case 0xE0: case 0xE8: case 0xF0: case 0xF8:
				appendMnemonic(buf, retCondNames[(opcode >>> 3) & 0b111]);
				break;

			case 0xC1: case 0xD1: case 0xE1: case 0xF1:
				appendMnemonicOperand(buf, " POP  ", regShortName(2, (opcode >>> 4) & 0b11));
				break;

			case 0xC2: case 0xCA: case 0xD2: case 0xDA: case 0xE2: case 0xEA: case 0xF2: case 0xFA:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, jumpCondNames[(opcode >>> 3) & 0b111], formatArrayWord(data, next));
				next += 2;
				break;

			case 0xC3:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, " JMP  ", formatArrayWord(data, next));
				next += 2;
				break;

			case 0xC4: case 0xCC: case 0xD4: case 0xDC: case 0xE4: case 0xEC: case 0xF4: case 0xFC:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, callCondNames[(opcode >>> 3) & 0b111], formatArrayWord(data, next));
				next += 2;
				break;

			case 0xC5: case 0xD5: case 0xE5: case 0xF5:
				appendMnemonicOperand(buf, " PUSH ", regShortName(2, (opcode >>> 4) & 0b11));
				break;

			case 0xC6: case 0xCE: case 0xD6: case 0xDE: case 0xE6: case 0xEE: case 0xF6: case 0xFE:
				if (appendInvalidIfShort(buf, data, next)) { next = 0; break; }
				// As in the tracer, the ANI, XRI and ORI immediates print in binary, while CPI and
				// the arithmetic forms stay in hex.
				appendMnemonicOperand(buf, aluImmNames[(opcode >>> 3) & 0b111],
					formatBitsFromArray(data, next, opcode >= 0xE6 && opcode < 0xFE));
				next += 1;
				break;

			case 0xC7: case 0xCF: case 0xD7: case 0xDF: case 0xE7: case 0xEF: case 0xF7: case 0xFF:
				appendMnemonicOperand(buf, " RST  ",
					((opcode >>> 3) & 0b111) + ":00" + Debug.toHex(opcode & 0x38, 1) + "H");
				break;

			case 0xC9:
				appendMnemonic(buf, " RET  ");
				break;

			case 0xCB:
				if (variant == 2) appendMnemonic(buf, "*RSTV ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0xCD:
				if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
				appendMnemonicOperand(buf, " CALL ", formatArrayWord(data, next));
				next += 2;
				break;

			case 0xD3:
				if (appendInvalidIfShort(buf, data, next)) { next = 0; break; }
				appendMnemonicOperand(buf, " OUT  ", formatBitsFromArray(data, next, false));
				next += 1;
				break;

			case 0xD9:
				if (variant == 2) appendMnemonic(buf, "*SHLX ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0xDB:
				if (appendInvalidIfShort(buf, data, next)) { next = 0; break; }
				appendMnemonicOperand(buf, " IN   ", formatBitsFromArray(data, next, false));
				next += 1;
				break;

			case 0xDD:
			case 0xFD:
				if (variant == 2)
				{
					if (appendInvalidIfShort(buf, data, next + 1)) { next = 0; break; }
					appendMnemonicOperand(buf, jumpCondNames[8 | ((opcode >>> 5) & 1)], formatArrayWord(data, next));
					next += 2;
					break;
				}
				appendMnemonic(buf, "?____ ___________");
				break;

			case 0xE3:
				appendMnemonic(buf, " XTHL ");
				break;

			case 0xE9:
				appendMnemonic(buf, " PCHL ");
				break;

			case 0xEB:
				appendMnemonic(buf, " XCHG ");
				break;

			case 0xED:
				if (variant == 2) appendMnemonic(buf, "*LHLX ");
				else appendMnemonic(buf, "?____ ___________");
				break;

			case 0xF3:
				appendMnemonic(buf, " DI   ");
				break;

			case 0xF9:
				appendMnemonic(buf, " SPHL ");
				break;

			case 0xFB:
				appendMnemonic(buf, " EI   ");
				break;

			default:
				appendMnemonic(buf, "?____ ___________");
				break;
		}

		// 命令の終端位置と、次の命令の位置を求める
		int endpos = next;
		int newPosition;

		// next 0 marks incomplete data, and every remaining byte is shown. The return is pos when
		// more data may follow (ended false), so the caller can retry there, or data.length when
		// ended is true.
		if(next == 0)
		{
			endpos = data.length;
			newPosition = ended ? endpos : pos;
		}
		else if(endpos < 0)
		{
			endpos = (-endpos);
			newPosition = endpos - 1;
		}
		else
		{
			newPosition = endpos;
		}

		// With a four-digit address, offset 7 is the first byte column; each byte takes two hex
		// digits and a space, so CD 34 12 lands at offsets 7, 10 and 13.
		int startpos = posb + 7;

		// 命令バイトを表示欄に書き込む
		while(pos < endpos)
		{
			buf.replace(startpos, startpos+2, Debug.toHex(data[pos], 1));

			startpos += 3;
			++pos;
		}

		// The index of the next instruction, e.g. 3 after a CALL at pos 0.
		return newPosition;
	}
}
