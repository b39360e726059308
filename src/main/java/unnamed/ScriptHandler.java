package unnamed;

import java.util.Vector;

/**
 * Runs nested scripts as a stack: each entry pauses its caller, which resumes when the entry is
 * popped.
 */
public final class ScriptHandler implements ActionListener
{
	public static String currentScript = "";

	public static Vector scriptStack;

	public ScriptHandler()
	{
		scriptStack = new Vector();
	}

	public final void onAction(DataStream caller, String cmd)
	{
		if (cmd.equals("loadMapScript"))
		{

			// Only this branch records the name in currentScript.
			currentScript = caller.popString();
			caller.running = false;
			EmptyMenuListener scriptHandler = new EmptyMenuListener();
			scriptHandler.firstScreen = caller;
			scriptHandler.secondScreen = SpriteRenderer.loadScript(currentScript, scriptHandler);
			scriptStack.addElement(scriptHandler);
			scriptHandler.secondScreen.callMethodByName("main");
		}
		else if (cmd.equals("toScript"))
		{
			String scriptName = caller.popString();
			caller.running = false;
			EmptyMenuListener scriptHandler = new EmptyMenuListener();
			scriptHandler.firstScreen = caller;
			scriptHandler.secondScreen = SpriteRenderer.loadScript(scriptName, scriptHandler);
			scriptStack.addElement(scriptHandler);
			scriptHandler.secondScreen.callMethodByName("main");
		}
		else if (cmd.equals("returnScript"))
		{
			int top;
			EmptyMenuListener scriptContext;
			// An empty stack gives null, so a return with no open script does nothing.
			scriptContext = (top = scriptStack.size()) < 1 ? null : (EmptyMenuListener) scriptStack.elementAt(top - 1);
			if (top >= 1)
			{
				scriptStack.removeElementAt(top - 1);
			}
			EmptyMenuListener preScriptContext = scriptContext;
			if (scriptContext != null)
			{
				preScriptContext.firstScreen.running = true;	
			}
		}
	}
}
