/*
 * Interprets script bytecode for one running instance. readByte and readShort walk code from pc.
 * decodeFirst, decodeSecond and decodeThird turn each operand encoding into an Operation, then
 * loadFirst and loadSecond copy the value that operand names into firstValue or accumulator, and
 * storeResult writes accumulator back to the place firstOp names. Locals, saved call state and
 * stack slots share the 50-slot variables array, with stack slots addressed downward from
 * stackTop, while globals live in ScriptLoader.scripts[scriptId]. Decoding must come before
 * loading because loads use indices fixed at decode time; the pop methods take arguments off
 * valueStack and the setResult methods fill resultValue, which operand type 17 reads.
 */
package unnamed;

import java.util.Vector;

public final class DataStream {
	
	ActionListener	context					= null;
	
    /**
     * Index of the next byte of code to read; readByte advances it by one and readShort by two.
     */
    public int				pc;
	
	/**
	 * Set to 3 by initVariables and to 2 by callMethod.
	 */
	public byte				mode;
	
	/**
	 * Script whose stringTable and extraStrings the decode methods read; callMethod sets it to
	 * scriptId, so name lookups and global access then refer to the same script.
	 */
	public int				currentScript;
	
	public boolean			running;
	
	/**
	 * Script whose globals and methods the loads, stores, readOperand and callMethod use; it must
	 * name the target script before callMethod or callMethodByName runs.
	 */
	public byte				scriptId;
	
	public String			scriptName;
	
	/**
	 * Top of the stack region of variables; operand types 8, 9 and 20 address slots downward as
	 * stackTop minus an offset, so offset 0 is the top slot itself. createInterpreter starts it at
	 * the script's maxStack.
	 */
	public int				stackTop;
	
	/**
	 * frameSize of the method callMethod last entered.
	 */
	public int				frameSize;
	
	/**
	 * Number of code blocks in the current method, set on each call while blockIndex restarts at
	 * 0.
	 */
	public int				blockCount;
	
	public int				blockIndex;
	
	public int				methodIndex;
	
	/**
	 * Number of methods entered; once above 0, each callMethod first saves three caller values on
	 * the stack.
	 */
	public int				callDepth;
	
	public int				counter;
	
    byte					slot;
    
    /**
     * Size of variables; locals, saved call state and stack slots must all fit in these 50 slots
     * or indexing throws.
     */
    private byte 			varCount		= 50;
    
    /**
     * Bytecode being executed; reading past its end throws ArrayIndexOutOfBoundsException.
     */
    public byte[]			code;
    
    public Value[]			variables;
    
    /**
     * Method entry from the loaded script that callMethod last entered.
     */
    public StoredItem		method;
	
    public long				waitStart;
	
    /**
     * Operand descriptors reused for every instruction, so each decode overwrites the type and
     * only the fields that type sets, and other fields keep earlier values.
     */
    Operation firstOp = new Operation(this);
    
    Operation secondOp = new Operation(this);
    
    Operation thirdOp = new Operation(this);
 
    /**
     * Argument stack; the pop methods take from its end.
     */
    public Vector		valueStack		= new Vector();
    
	boolean					paused			= false;

	/**
	 * Receives the value loadFirst resolves.
	 */
	Value					firstValue		= new Value();
	
	/**
	 * Target of loadSecond and source of storeResult; the pop methods replace it with a new copy
	 * rather than filling the old object.
	 */
	Value					accumulator		= new Value();
	
	/**
	 * tempOne and tempTwo are registers reached through operand types 15 and 16; readOperand reads
	 * their intValue as an index.
	 */
	private Value			tempOne			= new Value();
	
	private Value			tempTwo			= new Value();
	
	/**
	 * Filled by the setResult methods; operand type 17 reads and writes it.
	 */
	private Value			resultValue		= new Value();
	
	/**
	 * Only the context is stored here; code, scriptId, scriptName and stackTop are left to the
	 * caller, and createInterpreter sets the last three.
	 */
	public DataStream(ActionListener context) {
		this.context = context;
        initVariables();
    }


	
	/**
	 * Returns the byte signed, so 0xFF reads as -1.
	 */
	public final byte readByte() {
        return code[pc++];
    }
	
	
	/**
	 * Big-endian unsigned 16 bits: bytes 0x01, 0x2C give 256 + 44 = 300. Masking with 0xFF keeps a
	 * byte such as 0x80 from turning negative, so results range from 0 to 65535.
	 */
	private int readShort() {
        byte high = code[pc];
        byte low = code[pc + 1];
        pc += 2;
        return ((high & 0xFF) << 8) + (low & 0xFF);
    }
	
	/**
	 * Fills every slot with a fresh Value so loads and stores never meet a null slot.
	 */
	private void initVariables() {
        variables = new Value[varCount];
        for (int i = 0; i < varCount; i++) {
            variables[i] = new Value();
        }
        // An interpreter starts at call depth 0, so its first callMethod saves no caller state.
        mode = 3;
        callDepth = 0;
        running = true;
    }
	
	/**
	 * Copies the value secondOp names into accumulator field by field, so later changes to
	 * accumulator leave the source intact. Literal types set only the fields they use and leave
	 * the rest from earlier loads; types 12, 13 and any type without a case leave accumulator
	 * unchanged.
	 */
	public final void loadSecond() {
		switch (this.secondOp.type) {
			case 1:
				// Operand type 1, a literal integer, becomes value type 0.
				this.accumulator.type = 0;
				this.accumulator.intValue = this.secondOp.intValue;
				break;
			case 2:
				// Operand type 2 yields a value of type 1 holding 0.
				this.accumulator.type = 1;
				this.accumulator.type1IntValue = 0;
				break;
			case 3:
				// Operand type 3, a string literal, becomes value type 2.
				this.accumulator.type = 2;
				this.accumulator.stringValue = this.secondOp.stringValue;
				break;
			case 4:
				// Type 4 reads a local slot directly by index, with no stackTop adjustment.
				this.accumulator.type = this.variables[this.secondOp.localIndex].type;
				this.accumulator.intValue = this.variables[this.secondOp.localIndex].intValue;
				this.accumulator.type1IntValue = this.variables[this.secondOp.localIndex].type1IntValue;
				this.accumulator.stringValue = this.variables[this.secondOp.localIndex].stringValue;
				break;
			case 5:
				// relativeIndex already includes the index operand added during decoding.
				this.accumulator.type = this.variables[this.secondOp.relativeIndex].type;
				this.accumulator.intValue = this.variables[this.secondOp.relativeIndex].intValue;
				this.accumulator.type1IntValue = this.variables[this.secondOp.relativeIndex].type1IntValue;
				this.accumulator.stringValue = this.variables[this.secondOp.relativeIndex].stringValue;
				break;
			case 6:
				// Types 6 and 7 read globals of scriptId, while decoding took names from
				// currentScript; the two agree after callMethod.
				this.accumulator.type = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.globalIndex].type;
				this.accumulator.intValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.globalIndex].intValue;
				this.accumulator.type1IntValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.globalIndex].type1IntValue;
				this.accumulator.stringValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.globalIndex].stringValue;
				break;
			case 7:
				this.accumulator.type = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.relativeGlobalIndex].type;
				this.accumulator.intValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.relativeGlobalIndex].intValue;
				this.accumulator.type1IntValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.relativeGlobalIndex].type1IntValue;
				this.accumulator.stringValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.secondOp.relativeGlobalIndex].stringValue;
				break;
			case 8:
			case 20:
				// Stack slot at stackTop minus offset: with stackTop 17 and offset 2 this reads
				// variables[15].
				this.accumulator.type = this.variables[this.stackTop - this.secondOp.stackOffset].type;
				this.accumulator.intValue = this.variables[this.stackTop - this.secondOp.stackOffset].intValue;
				this.accumulator.type1IntValue = this.variables[this.stackTop - this.secondOp.stackOffset].type1IntValue;
				this.accumulator.stringValue = this.variables[this.stackTop - this.secondOp.stackOffset].stringValue;
				break;
			case 9:
				this.accumulator.type = this.variables[this.stackTop - this.secondOp.relativeStackOffset].type;
				this.accumulator.intValue = this.variables[this.stackTop - this.secondOp.relativeStackOffset].intValue;
				this.accumulator.type1IntValue = this.variables[this.stackTop - this.secondOp.relativeStackOffset].type1IntValue;
				this.accumulator.stringValue = this.variables[this.stackTop - this.secondOp.relativeStackOffset].stringValue;
				break;
			case 10: {
				// Cross-script global: finds the script by name, then the symbol's stored global
				// index; if the symbol is absent, findSymbolIndex returns -1 and the array access
				// throws.
				int scriptIndex = ScriptLoader.findScript(this.secondOp.scriptName);
				int symbolIndex = ScriptLoader.scripts[scriptIndex].findSymbolIndex(this.secondOp.symbolName);
				this.accumulator.type = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].type;
				this.accumulator.intValue = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].intValue;
				this.accumulator.type1IntValue = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].type1IntValue;
				this.accumulator.stringValue = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].stringValue;
				break;
			}
			case 11: {
				int scriptIndex = ScriptLoader.findScript(this.secondOp.scriptName);
				int symbolIndex = ScriptLoader.scripts[scriptIndex].findSymbolIndex(this.secondOp.symbolName);
				// Example: a symbol at global 4 with relative operand 3 reads global 7.
				int index = symbolIndex + this.secondOp.relativeGlobalIndex;
				this.accumulator.type = ScriptLoader.scripts[scriptIndex].globalVariables[index].type;
				this.accumulator.intValue = ScriptLoader.scripts[scriptIndex].globalVariables[index].intValue;
				this.accumulator.type1IntValue = ScriptLoader.scripts[scriptIndex].globalVariables[index].type1IntValue;
				this.accumulator.stringValue = ScriptLoader.scripts[scriptIndex].globalVariables[index].stringValue;
				break;
			}
			case 12:
				
				break;
			case 13:
				
				break;
			case 15:
				// Registers are copied field by field like variables, so the register object
				// itself is never shared.
				this.accumulator.type = this.tempOne.type;
				this.accumulator.intValue = this.tempOne.intValue;
				this.accumulator.type1IntValue = this.tempOne.type1IntValue;
				this.accumulator.stringValue = this.tempOne.stringValue;
				break;
			case 16:
				this.accumulator.type = this.tempTwo.type;
				this.accumulator.intValue = this.tempTwo.intValue;
				this.accumulator.type1IntValue = this.tempTwo.type1IntValue;
				this.accumulator.stringValue = this.tempTwo.stringValue;
				break;
			case 17:
				this.accumulator.type = this.resultValue.type;
				this.accumulator.intValue = this.resultValue.intValue;
				this.accumulator.type1IntValue = this.resultValue.type1IntValue;
				this.accumulator.stringValue = this.resultValue.stringValue;
				break;
		}
	}
	
	/**
	 * Mirrors loadSecond into firstValue. Type 19 also yields its count as an integer, and unknown
	 * types show a message naming the type instead of passing silently.
	 */
	public final void loadFirst() {
		switch (this.firstOp.type) {
			case 1:
				this.firstValue.type = 0;
				this.firstValue.intValue = this.firstOp.intValue;
				break;
			case 2:
				this.firstValue.type = 1;
				this.firstValue.type1IntValue = 0;
				break;
			case 3:
				this.firstValue.type = 2;
				this.firstValue.stringValue = this.firstOp.stringValue;
				break;
			case 4:
				this.firstValue.type = this.variables[this.firstOp.localIndex].type;
				this.firstValue.intValue = this.variables[this.firstOp.localIndex].intValue;
				this.firstValue.type1IntValue = this.variables[this.firstOp.localIndex].type1IntValue;
				this.firstValue.stringValue = this.variables[this.firstOp.localIndex].stringValue;
				break;
			case 5:
				this.firstValue.type = this.variables[this.firstOp.relativeIndex].type;
				this.firstValue.intValue = this.variables[this.firstOp.relativeIndex].intValue;
				this.firstValue.type1IntValue = this.variables[this.firstOp.relativeIndex].type1IntValue;
				this.firstValue.stringValue = this.variables[this.firstOp.relativeIndex].stringValue;
				break;
			case 6:
				this.firstValue.type = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].type;
				this.firstValue.intValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].intValue;
				this.firstValue.type1IntValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].type1IntValue;
				this.firstValue.stringValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].stringValue;
				break;
			case 7:
				this.firstValue.type = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].type;
				this.firstValue.intValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].intValue;
				this.firstValue.type1IntValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].type1IntValue;
				this.firstValue.stringValue = ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].stringValue;
				break;
			case 8:
			case 20:
				this.firstValue.type = this.variables[this.stackTop - this.firstOp.stackOffset].type;
				this.firstValue.intValue = this.variables[this.stackTop - this.firstOp.stackOffset].intValue;
				this.firstValue.type1IntValue = this.variables[this.stackTop - this.firstOp.stackOffset].type1IntValue;
				this.firstValue.stringValue = this.variables[this.stackTop - this.firstOp.stackOffset].stringValue;
				break;
			case 9:
				this.firstValue.type = this.variables[this.stackTop - this.firstOp.relativeStackOffset].type;
				this.firstValue.intValue = this.variables[this.stackTop - this.firstOp.relativeStackOffset].intValue;
				this.firstValue.type1IntValue = this.variables[this.stackTop - this.firstOp.relativeStackOffset].type1IntValue;
				this.firstValue.stringValue = this.variables[this.stackTop - this.firstOp.relativeStackOffset].stringValue;
				break;
			case 10: {
				int scriptIndex = ScriptLoader.findScript(this.firstOp.scriptName);
				int symbolIndex = ScriptLoader.scripts[scriptIndex].findSymbolIndex(this.firstOp.symbolName);
				this.firstValue.type = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].type;
				this.firstValue.intValue = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].intValue;
				this.firstValue.type1IntValue = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].type1IntValue;
				this.firstValue.stringValue = ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].stringValue;
				break;
			}
			case 11: {
				int scriptIndex = ScriptLoader.findScript(this.firstOp.scriptName);
				int symbolIndex = ScriptLoader.scripts[scriptIndex].findSymbolIndex(this.firstOp.symbolName);
				int index = symbolIndex + this.firstOp.relativeGlobalIndex;
				this.firstValue.type = ScriptLoader.scripts[scriptIndex].globalVariables[index].type;
				this.firstValue.intValue = ScriptLoader.scripts[scriptIndex].globalVariables[index].intValue;
				this.firstValue.type1IntValue = ScriptLoader.scripts[scriptIndex].globalVariables[index].type1IntValue;
				this.firstValue.stringValue = ScriptLoader.scripts[scriptIndex].globalVariables[index].stringValue;
				break;
			}
			case 12:
				
				break;
			case 13:
				
				break;
			case 15:
				this.firstValue.type = this.tempOne.type;
				this.firstValue.intValue = this.tempOne.intValue;
				this.firstValue.type1IntValue = this.tempOne.type1IntValue;
				this.firstValue.stringValue = this.tempOne.stringValue;
				break;
			case 16:
				this.firstValue.type = this.tempTwo.type;
				this.firstValue.intValue = this.tempTwo.intValue;
				this.firstValue.type1IntValue = this.tempTwo.type1IntValue;
				this.firstValue.stringValue = this.tempTwo.stringValue;
				break;
			case 17:
				this.firstValue.type = this.resultValue.type;
				this.firstValue.intValue = this.resultValue.intValue;
				this.firstValue.type1IntValue = this.resultValue.type1IntValue;
				this.firstValue.stringValue = this.resultValue.stringValue;
				break;
			case 19:
				this.firstValue.type = 0;
				this.firstValue.intValue = this.firstOp.count;
				break;
			default:
				MainCanvas.showMessage(new StringBuffer().append("createVarFirst()").append(this.firstOp.type).toString());
				break;
		}
	}
	
	/**
	 * Writes accumulator into the place firstOp names, copying fields so the destination keeps its
	 * own object. Only types 4 to 11, 20 and registers 15 to 17 are accepted; literals and other
	 * types show a message and store nothing.
	 */
	public final void storeResult() {
		switch (this.firstOp.type) {
			case 4:
				this.variables[this.firstOp.localIndex].type = this.accumulator.type;
				this.variables[this.firstOp.localIndex].intValue = this.accumulator.intValue;
				this.variables[this.firstOp.localIndex].type1IntValue = this.accumulator.type1IntValue;
				this.variables[this.firstOp.localIndex].stringValue = this.accumulator.stringValue;
				break;
			case 5:
				this.variables[this.firstOp.relativeIndex].type = this.accumulator.type;
				this.variables[this.firstOp.relativeIndex].intValue = this.accumulator.intValue;
				this.variables[this.firstOp.relativeIndex].type1IntValue = this.accumulator.type1IntValue;
				this.variables[this.firstOp.relativeIndex].stringValue = this.accumulator.stringValue;
				break;
			case 6:
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].type = this.accumulator.type;
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].intValue = this.accumulator.intValue;
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].type1IntValue = this.accumulator.type1IntValue;
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.globalIndex].stringValue = this.accumulator.stringValue;
				break;
			case 7:
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].type = this.accumulator.type;
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].intValue = this.accumulator.intValue;
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].type1IntValue = this.accumulator.type1IntValue;
				ScriptLoader.scripts[this.scriptId].globalVariables[this.firstOp.relativeGlobalIndex].stringValue = this.accumulator.stringValue;
				break;
			case 8:
			case 20:
				// Same downward addressing as the loads: stackTop 17 and offset 0 write
				// variables[17].
				this.variables[this.stackTop - this.firstOp.stackOffset].type = this.accumulator.type;
				this.variables[this.stackTop - this.firstOp.stackOffset].intValue = this.accumulator.intValue;
				this.variables[this.stackTop - this.firstOp.stackOffset].type1IntValue = this.accumulator.type1IntValue;
				this.variables[this.stackTop - this.firstOp.stackOffset].stringValue = this.accumulator.stringValue;
				break;
			case 9:
				this.variables[this.stackTop - this.firstOp.relativeStackOffset].type = this.accumulator.type;
				this.variables[this.stackTop - this.firstOp.relativeStackOffset].intValue = this.accumulator.intValue;
				this.variables[this.stackTop - this.firstOp.relativeStackOffset].type1IntValue = this.accumulator.type1IntValue;
				this.variables[this.stackTop - this.firstOp.relativeStackOffset].stringValue = this.accumulator.stringValue;
				break;
			case 10: {
				int scriptIndex = ScriptLoader.findScript(this.firstOp.scriptName);
				int symbolIndex = ScriptLoader.scripts[scriptIndex].findSymbolIndex(this.firstOp.symbolName);
				ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].type = this.accumulator.type;
				ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].intValue = this.accumulator.intValue;
				ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].type1IntValue = this.accumulator.type1IntValue;
				ScriptLoader.scripts[scriptIndex].globalVariables[symbolIndex].stringValue = this.accumulator.stringValue;
				break;
			}
			case 11: {
				int scriptIndex = ScriptLoader.findScript(this.firstOp.scriptName);
				int symbolIndex = ScriptLoader.scripts[scriptIndex].findSymbolIndex(this.firstOp.symbolName);
				int index = symbolIndex + this.firstOp.relativeGlobalIndex;
				ScriptLoader.scripts[scriptIndex].globalVariables[index].type = this.accumulator.type;
				ScriptLoader.scripts[scriptIndex].globalVariables[index].intValue = this.accumulator.intValue;
				ScriptLoader.scripts[scriptIndex].globalVariables[index].type1IntValue = this.accumulator.type1IntValue;
				ScriptLoader.scripts[scriptIndex].globalVariables[index].stringValue = this.accumulator.stringValue;
				break;
			}
			case 15:
				
				this.tempOne.type = this.accumulator.type;
				this.tempOne.intValue = this.accumulator.intValue;
				this.tempOne.type1IntValue = this.accumulator.type1IntValue;
				this.tempOne.stringValue = this.accumulator.stringValue;
				break;
			case 16:
				
				this.tempTwo.type = this.accumulator.type;
				this.tempTwo.intValue = this.accumulator.intValue;
				this.tempTwo.type1IntValue = this.accumulator.type1IntValue;
				this.tempTwo.stringValue = this.accumulator.stringValue;
				break;
			case 17:
				
				this.resultValue.type = this.accumulator.type;
				this.resultValue.intValue = this.accumulator.intValue;
				this.resultValue.type1IntValue = this.accumulator.type1IntValue;
				this.resultValue.stringValue = this.accumulator.stringValue;
				break;
			default:
				MainCanvas.showMessage(new StringBuffer().append("moveVarSecondToVarFirst()").append(this.firstOp.type).toString());
				break;
		}
	}
	
	/**
	 * Reads the operand type byte, then its payload, advancing pc by exactly what that type
	 * encodes: nothing more for 2, 15, 16 and 17, two bytes for most, and extra operand bytes for
	 * relative and named types. Unknown types show a message and read no payload, so later reads
	 * continue from that operand's data.
	 */
	public final void decodeFirst() {
		this.firstOp.type = readByte();
		switch (this.firstOp.type) {
			case 1:
				// The literal comes from readShort, so it ranges from 0 to 65535 and cannot be
				// negative.
				this.firstOp.intValue = readShort();
				break;
			case 2:
				
				break;
			case 3: {
				int stringIndex = readShort();
				// Strings are encoded as indices into the current script's extraStrings.
				this.firstOp.stringValue = ScriptLoader.scripts[this.currentScript].extraStrings[stringIndex];
				break;
			}
			case 4:
				this.firstOp.localIndex = readShort();
				break;
			case 5:
				// Base index plus an index operand resolved now: base 2 with literal operand 3
				// gives 5. The sum is fixed at decode time and is not re-read at load.
				this.firstOp.relativeIndex = readShort();
				this.firstOp.relativeIndex += readOperand();
				break;
			case 6:
				this.firstOp.globalIndex = readShort();
				break;
			case 7:
				this.firstOp.relativeGlobalIndex = readShort();
				this.firstOp.relativeGlobalIndex += readOperand();
				break;
			case 8:
			case 20:
				this.firstOp.stackOffset = readShort();
				break;
			case 9:
				this.firstOp.relativeStackOffset = readShort();
				this.firstOp.relativeStackOffset += readOperand();
				break;
			case 10: {
				int scriptNameIndex = readShort();
				// The script name comes from stringTable, whose entries load pulls in as
				// dependencies; the byte after it is skipped.
				this.firstOp.scriptName = ScriptLoader.scripts[this.currentScript].stringTable[scriptNameIndex];
				readByte();
				int symbolNameIndex = readShort();
				this.firstOp.symbolName = ScriptLoader.scripts[this.currentScript].extraStrings[symbolNameIndex];
				break;
			}
			case 11: {
				int scriptNameIndex = readShort();
				this.firstOp.scriptName = ScriptLoader.scripts[this.currentScript].extraStrings[scriptNameIndex];
				// Type 11 reads a name, skips a byte, reads the symbol name as type 10 does, then
				// an index operand; the load and store methods add it to the symbol's global
				// index.
				readByte();
				
				int symbolNameIndex = readShort();
				this.firstOp.symbolName = ScriptLoader.scripts[this.currentScript].extraStrings[symbolNameIndex];
				this.firstOp.relativeGlobalIndex = readOperand();
				break;
			}
			case 12:
				// extra is stored, but the loads and stores do nothing for type 12.
				this.firstOp.extra = readShort();
				break;
			case 15:
				
				break;
			case 16:
				
				break;
			case 17:
				
				break;
			case 18: {
				int stringIndex = readShort();
				// Type 18 only records a name; no load or store case handles it.
				this.firstOp.callName = ScriptLoader.scripts[this.currentScript].extraStrings[stringIndex];
				break;
			}
			case 19:
				// loadFirst turns this count into an integer value; loadSecond has no case for
				// type 19.
				this.firstOp.count = readShort();
				break;
			default:
				MainCanvas.showMessage("OPFIRST TYPE UNKONW");
				
				break;
		}
	}
	
	/**
	 * Same encoding as decodeFirst, filling secondOp.
	 */
	public final void decodeSecond() {
		this.secondOp.type = readByte();
		
		switch (this.secondOp.type) {
			case 1:
				this.secondOp.intValue = readShort();
				break;
			case 2:
				
				break;
			case 3: {
				int stringIndex = readShort();
				this.secondOp.stringValue = ScriptLoader.scripts[this.currentScript].extraStrings[stringIndex];
				break;
			}
			case 4:
				this.secondOp.localIndex = readShort();
				break;
			case 5:
				this.secondOp.relativeIndex = readShort();
				this.secondOp.relativeIndex += readOperand();
				break;
			case 6:
				this.secondOp.globalIndex = readShort();
				break;
			case 7:
				this.secondOp.relativeGlobalIndex = readShort();
				this.secondOp.relativeGlobalIndex += readOperand();
				break;
			case 8:
			case 20:
				this.secondOp.stackOffset = readShort();
				break;
			case 9:
				this.secondOp.relativeStackOffset = readShort();
				this.secondOp.relativeStackOffset += readOperand();
				break;
			case 10: {
				int scriptNameIndex = readShort();
				this.secondOp.scriptName = ScriptLoader.scripts[this.currentScript].stringTable[scriptNameIndex];
				readByte();
				int symbolNameIndex = readShort();
				this.secondOp.symbolName = ScriptLoader.scripts[this.currentScript].extraStrings[symbolNameIndex];
				break;
			}
			case 11: {
				int scriptNameIndex = readShort();
				this.secondOp.scriptName = ScriptLoader.scripts[this.currentScript].extraStrings[scriptNameIndex];
				readByte();
				int symbolNameIndex = readShort();
				this.secondOp.symbolName = ScriptLoader.scripts[this.currentScript].extraStrings[symbolNameIndex];
				this.secondOp.relativeGlobalIndex = readOperand();
				break;
			}
			case 12:
				this.secondOp.extra = readShort();
				break;
			case 15:
				
				break;
			case 16:
				
				break;
			case 17:
				
				break;
			case 18: {
				int stringIndex = readShort();
				this.secondOp.callName = ScriptLoader.scripts[this.currentScript].extraStrings[stringIndex];
				break;
			}
			case 19:
				this.secondOp.count = readShort();
				break;
			default:
				MainCanvas.showMessage("OPSECOND TYPE UNKONW");
				
				break;
		}
	}
	
	/**
	 * Accepts only type 19 with a two-byte count; any other type shows a message and reads no
	 * payload.
	 */
	public final void decodeThird() {
		this.thirdOp.type = readByte();
    
		
    switch (this.thirdOp.type) {
      case 19:
        thirdOp.count = readShort();
        return;
    }
    MainCanvas.showMessage("OPTHIRD TYPE UNKONW");
	}
	
    // Reads an index operand: a temp register, a literal, a local, a global or a stack slot.
    private int readOperand() {
		// Types 15 to 17 consume only this byte, and every other type also consumes a two-byte
		// payload. Types 1, 4, 6 and 8 resolve to the literal, a local, a global of scriptId or
		// slot stackTop minus payload; any other type yields -1. Example: bytes 8, 0x00, 0x01 with
		// stackTop 12 return variables[11].intValue.
		byte type = readByte();
		if (type == 15)
			return this.tempOne.intValue;
		if (type == 16)
			return this.tempTwo.intValue;
		if (type == 17)
			return this.resultValue.intValue;
		int value = -1;
		int payload = readShort();
		if (type == 1) {
			value = payload;
		} else if (type == 4) {
			value = this.variables[payload].intValue;
		} else if (type == 6) {
			value = ScriptLoader.scripts[this.scriptId].globalVariables[payload].intValue;
		} else if (type == 8) {
			value = this.variables[this.stackTop - payload].intValue;
		}
		return value;
	}
	
	/**
	 * Enters method methodIndexNew of the script scriptId names. For stackTop 10 and a nested call
	 * to a method with frame size 4, slots 13, 12 and 11 get script, method and block, and stackTop
	 * ends at 17.
	 */
	public final void callMethod(int methodIndexNew) {
	    // Nested call: save the caller's script, method and block on the stack.
	    if (this.callDepth > 0) {
			this.stackTop += 3;
			this.variables[this.stackTop].intValue = this.currentScript;
			this.variables[this.stackTop - 1].intValue = this.methodIndex;
			this.variables[this.stackTop - 2].intValue = this.blockIndex;
	      }
		// Only intValue of the saved slots is set. On the first call nothing is saved, so stackTop
		// grows only by frameSize from its starting value.
		this.method = ScriptLoader.scripts[this.scriptId].methods[methodIndexNew];
		this.stackTop += this.method.frameSize;
		// From here on, decoding reads strings from the callee's script.
		this.currentScript = this.scriptId;
		this.frameSize = this.method.frameSize;
		this.callDepth++;
		this.methodIndex = methodIndexNew;
		this.blockIndex = 0;
		this.blockCount = ScriptLoader.scripts[this.scriptId].methods[methodIndexNew].blocks.length;
		this.mode = 2;
	}
	
	/**
	 * Linear search of scriptId's methods, where the first method with a matching name wins. When
	 * none matches, it shows a message with the name and returns without changing any state.
	 */
	public final void callMethodByName(String methodName) {
		int methodIndex = -1;
		for (int i = 0, len = ScriptLoader.scripts[this.scriptId].methods.length; i < len; i++) {
			if (ScriptLoader.scripts[this.scriptId].methods[i].name.equals(methodName)) {
				methodIndex = i;
				break;
			}
		}
		if (methodIndex == -1) {
			MainCanvas.showMessage(new StringBuffer().append("脚本没有这个方法").append(methodName).toString());
			return;
		}
		callMethod(methodIndex);
	}
	
	/**
	 * Removes the last element of valueStack and returns a new Value carrying its fields; on an
	 * empty stack elementAt(-1) throws ArrayIndexOutOfBoundsException.
	 */
	public final Value popValue() {
      Value top = (Value) this.valueStack.elementAt(this.valueStack.size() - 1);
      this.valueStack.removeElementAt(this.valueStack.size() - 1);
      Value copy = new Value();
      copy.type = top.type;
      copy.intValue = top.intValue;
      copy.type1IntValue = top.type1IntValue;
      copy.stringValue = top.stringValue;
      return copy;
	}
	
	public final int popInt() {
		// Replaces the accumulator reference with the popped copy. intValue is returned whatever
		// the type, so a string value yields whatever intValue it carried.
		this.accumulator = popValue();
		return this.accumulator.intValue;
	}
	
	public final boolean popBoolean() {
		this.accumulator = popValue();
		// Any nonzero intValue, such as -1 or 5, counts as true.
		if (this.accumulator.intValue == 0)
			return false;
		return true;
	}
	
	public final String popString() {
		this.accumulator = popValue();
		// Integers become decimal text, so 42 becomes "42", stored in stringValue while type keeps
		// its old value. Type 2 returns its stored text as is, which is null if never set.
		if (this.accumulator.type == 0) {
			this.accumulator.stringValue = new StringBuffer().append(this.accumulator.intValue).append("")
					.toString();
		} else if (this.accumulator.type == 1) {
			this.accumulator.stringValue = new StringBuffer().append(this.accumulator.type1IntValue).append("")
					.toString();
		}
		return this.accumulator.stringValue;
	}
	
	/**
	 * Only type and intValue are set; stringValue keeps what it held.
	 */
	public final void setResultInt(int result) {
		this.resultValue.type = 0;
		this.resultValue.intValue = result;
	}
	
	/**
	 * true is stored as 1 and false as 0, matching popBoolean's nonzero test.
	 */
	public final void setResultBool(boolean result) {
		this.resultValue.type = 0;
		if (result) {
			this.resultValue.intValue = 1;
		} else {
			this.resultValue.intValue = 0;
		}
	}
	
	/**
	 * intValue is left as it was.
	 */
	public final void setResultString(String result) {
		this.resultValue.type = 2;
		this.resultValue.stringValue = result;
	}
	
}
