package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Holds the tables of one script file: string table, globals with their symbols, names, extra
 * strings and methods.
 */
public final class ScriptLoader2 {
	
	InputStream rawStream;
	
	DataInputStream dataStream;
	
    public byte scriptId;
	
    byte loadCount = 0;
	
    public String scriptPath;

    public String[] stringTable;

    public String[] names;

    public String[] extraStrings;

    public int maxStack;

    public StoredItem[] methods;

    public Value[] globalVariables;
    
    public MenuItem[] symbols;
	
    /**
     * Returns false when the script is missing or cannot be read whole; its tables are then not
     * to be used.
     */
    public final boolean load(String path) {
        // "/map/town/a.s" becomes "/town/a.s"; only the four characters of "/map" are dropped.
        if (path.startsWith("/map")) {
            scriptPath = path.substring(4, path.length());
        } else {
            scriptPath = path;
        }
        try {
            InputStream stream = null;
			try {
            	String rcName;

                // The search starts at 1 to skip the leading slash. A path with no further slash
                // is read from /ss.rc, otherwise from an archive named by the first element
                // Util.split returns.
                int index = scriptPath.indexOf('/', 1);
                if (index == -1) {
                    rcName = "/ss.rc";
                } else {
                    String[] parts = Util.split(scriptPath, '/');
                    rcName = "/" + parts[0] + ".rc";
                }
                ResourceArchive archive = null;
				// A failed open is swallowed and leaves archive and stream null.
				try {
					archive = ResourceArchive.open(rcName);
				} catch (Exception e) {
					
				}
				if (archive != null) {
					try {
						byte[] data = archive.getEntry(scriptPath);
						
						stream = new ByteArrayInputStream(data);
					} finally {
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
			int i = dataStream.readInt();
            stringTable = new String[i];
            for (int j = 0; j < i; j++) {
                stringTable[j] = dataStream.readUTF();
            }
			
			i = dataStream.readInt();
			globalVariables = new Value[i];
			// Each symbol pairs a label with an int that findSymbolIndex returns as the global's
			// index, not as the symbol's position.
			symbols = new MenuItem[i];
			for (int j = 0; j < i; j++) {
				globalVariables[j] = new Value();
				symbols[j] = new MenuItem(this);
				symbols[j].label = dataStream.readUTF();
				symbols[j].value = dataStream.readInt();
            }
			
            maxStack = dataStream.readInt();
			
            int k = dataStream.readInt();
            names = new String[k];
            for (int j = 0; j < k; j++) {
                names[j] = dataStream.readUTF();
            }
			
			int l = dataStream.readInt();
            extraStrings = new String[l];
            for (int j = 0; j < l; j++) {
                extraStrings[j] = dataStream.readUTF();
            }
			
			int i1 = dataStream.readInt();
            methods = new StoredItem[i1];
			StoredItem currentMethod;
            for (int j = 0; j < i1; j++) {
            	methods[j] = new StoredItem();
                methods[j].name = dataStream.readUTF();
                // count is the method's frame size, which callMethod adds to stackTop.
                methods[j].count = dataStream.readInt();
                
                // Each method holds i2 blocks, each stored as a length followed by that many
                // bytes.
                int i2 = dataStream.readInt();
				int count;
				methods[j].data = new byte[i2][];
                for (int k2 = 0; k2 < i2 ; k2++) {
					count = dataStream.readInt();
                	methods[j].data[k2] = new byte[count];
                	for (int c = 0; c < count; c++) {
                		currentMethod = methods[j];
                		currentMethod.data[k2][c] = dataStream
	                                                .readByte();
                    }
                }
            }
            
            dataStream = null;
        } catch (Exception e) {
			e.printStackTrace();
			return false;
        }

        // Load every script this one references.
        int ssLength = stringTable.length;
        for (int j = 0; j < ssLength; j++) {
			ScriptLoader.loadScript("/" + stringTable[j] + ".s");
        }
        return true;
    }

    /**
     * The stack starts at maxStack and callMethod grows it upward. loadCount counts only calls
     * with doIncrement set.
     */
    public final DataStream createInterpreter(ActionListener context, boolean doIncrement) {
        if (doIncrement) {
			loadCount++;
		}
		
        DataStream interpreter = new DataStream(context);
        interpreter.scriptName = scriptPath;
        
        interpreter.scriptId = scriptId;
        interpreter.stackTop = maxStack;
        return interpreter;
    }
	
	/**
	 * First match wins; -1 when no method has the name.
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
	 * Returns the stored global index for the first matching label, or -1; indexing
	 * globalVariables with -1 throws.
	 */
	public final int findSymbolIndex(String symbolName) {
		for (int i = 0, len = symbols.length; i < len; i++) {
			if (symbols[i].label.equals(symbolName)) {
				return symbols[i].value;
			}
		}
		return -1;
	}
	
}
