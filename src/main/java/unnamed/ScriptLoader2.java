/*
 * Loads one compiled script from a resource archive into tables: dependency names, globals with
 * their symbol labels, a stack size, names, strings, and methods split into byte blocks. load must
 * succeed before createInterpreter or the find methods are used, since they read these tables.
 * After parsing, load asks ScriptLoader to load every script named in stringTable.
 * createInterpreter builds a DataStream bound to this script with stackTop at maxStack, and the
 * find methods map names to method positions and stored global indices.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ScriptLoader2 {
	
	InputStream rawStream;
	
	DataInputStream dataStream;
	
    /**
     * Copied into each interpreter, which looks up ScriptLoader.scripts[scriptId] for globals and
     * methods.
     */
    public byte scriptId;
	
    /**
     * Counts createInterpreter calls made with doIncrement; as a byte it wraps past 127.
     */
    byte loadCount = 0;
	
    public String scriptPath;

    public String[] stringTable;

    public String[] names;

    public String[] extraStrings;

    /**
     * Starting stackTop for interpreters of this script.
     */
    public int maxStack;

    public StoredItem[] methods;

    public Value[] globalVariables;
    
    public MenuItem[] symbols;
	
    /**
     * Returns false when the script is missing or cannot be read whole; its tables are then not
     * to be used.
     */
    public final boolean load(String path) {
        // A leading "/map" is dropped, so "/map/town/a.s" becomes "/town/a.s".
        if (path.startsWith("/map")) {
            scriptPath = path.substring(4, path.length());
        } else {
            scriptPath = path;
        }
        try {
            InputStream stream = null;
			try {
            	String rcName;

                // A path with no second slash, such as "/a.s", is read from "/ss.rc"; otherwise
                // the archive is named after the first part Util.split returns.
                int index = scriptPath.indexOf('/', 1);
                if (index == -1) {
                    rcName = "/ss.rc";
                } else {
                    String[] parts = Util.split(scriptPath, '/');
                    rcName = "/" + parts[0] + ".rc";
                }
                ResourceArchive archive = null;
				// A failure to open the archive is swallowed; stream stays null and load returns
				// false below.
				try {
					archive = ResourceArchive.open(rcName);
				} catch (Exception e) {
					
				}
				if (archive != null) {
					try {
						byte[] data = archive.getEntry(scriptPath);
						
						stream = new ByteArrayInputStream(data);
					} finally {
						// The archive is closed even if getEntry throws.
						archive.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
            dataStream = new DataInputStream(stream);
            if (stream == null) {
                System.out.println("脚本" + scriptPath + "没有找到");
                return false;
            }

			// File layout, read in this order: string table, globals with symbol labels, maxStack,
			// names, extraStrings, then methods. The writer of the file must match it.
			int count = dataStream.readInt();
            stringTable = new String[count];
            for (int j = 0; j < count; j++) {
                stringTable[j] = dataStream.readUTF();
            }
			
			count = dataStream.readInt();
			globalVariables = new Value[count];
			// findSymbolIndex returns a symbol's stored global index, not the symbol's position.
			symbols = new MenuItem[count];
			// Each global starts as a fresh Value, and only its symbol label and index come from
			// the file.
			for (int j = 0; j < count; j++) {
				globalVariables[j] = new Value();
				symbols[j] = new MenuItem(this);
				symbols[j].name = dataStream.readUTF();
				symbols[j].globalIndex = dataStream.readInt();
            }
			
            maxStack = dataStream.readInt();
			
            int nameCount = dataStream.readInt();
            names = new String[nameCount];
            for (int j = 0; j < nameCount; j++) {
                names[j] = dataStream.readUTF();
            }
			
			int stringCount = dataStream.readInt();
            extraStrings = new String[stringCount];
            for (int j = 0; j < stringCount; j++) {
                extraStrings[j] = dataStream.readUTF();
            }
			
			int methodCount = dataStream.readInt();
            methods = new StoredItem[methodCount];
            for (int j = 0; j < methodCount; j++) {
            	methods[j] = new StoredItem();
                methods[j].name = dataStream.readUTF();
                // callMethod adds the frame size to stackTop.
                methods[j].frameSize = dataStream.readInt();
                
                // Each block is stored as a length followed by that many bytes.
                int blockCount = dataStream.readInt();
				int length;
				methods[j].blocks = new byte[blockCount][];
                for (int b = 0; b < blockCount ; b++) {
					length = dataStream.readInt();
                	methods[j].blocks[b] = new byte[length];
                	for (int c = 0; c < length; c++) {
                		methods[j].blocks[b][c] = dataStream
	                                                .readByte();
                    }
                }
            }
            
            dataStream = null;
        } catch (Exception e) {
			// Any read error, including a file shorter than its counts, returns false after
			// earlier tables were already replaced.
			e.printStackTrace();
			return false;
        }

        // Load every script this one references.
        int dependencyCount = stringTable.length;
        for (int j = 0; j < dependencyCount; j++) {
			// Entry "x" is loaded from "/x.s"; dependencies load only after this script has parsed
			// fully.
			ScriptLoader.loadScript("/" + stringTable[j] + ".s");
        }
        return true;
    }

    public final DataStream createInterpreter(ActionListener context, boolean doIncrement) {
        if (doIncrement) {
			loadCount++;
		}
		
        DataStream interpreter = new DataStream(context);
        interpreter.scriptName = scriptPath;
        
        interpreter.scriptId = scriptId;
        // Stack slots begin at maxStack, and callMethod adds each method's frameSize on top.
        interpreter.stackTop = maxStack;
        return interpreter;
    }
	
	/**
	 * The first match wins; returns -1 when no method has the name.
	 */
	public final int findMethodIndex(String methodName) {
		for (int i = 0, len = methods.length; i < len; i++) {
			if (methods[i].name.equals(methodName)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The first matching name wins; returns -1 when none matches.
	 */
	public final int findSymbolIndex(String symbolName) {
		for (int i = 0, len = symbols.length; i < len; i++) {
			if (symbols[i].name.equals(symbolName)) {
				return symbols[i].globalIndex;
			}
		}
		return -1;
	}
	
}
