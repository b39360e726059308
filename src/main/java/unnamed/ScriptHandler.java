/*
 * Handles script commands: loadMapScript and toScript clear the caller's running flag, load the
 * named script into a new context and call its main method, and returnScript pops the newest
 * context and sets its caller running again. Contexts sit on a static stack, so returns unwind in
 * last-in, first-out order; loadMapScript records its name in currentScript.
 */
package unnamed;

import java.util.Vector;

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

			currentScript = caller.popString();
			caller.running = false;
			EmptyMenuListener scriptContext = new EmptyMenuListener();
			scriptContext.firstScreen = caller;
			scriptContext.secondScreen = SpriteRenderer.loadScript(currentScript, scriptContext);
			scriptStack.addElement(scriptContext);
			scriptContext.secondScreen.callMethodByName("main");
		}
		else if (cmd.equals("toScript"))
		{
			String scriptName = caller.popString();
			caller.running = false;
			EmptyMenuListener scriptContext = new EmptyMenuListener();
			scriptContext.firstScreen = caller;
			scriptContext.secondScreen = SpriteRenderer.loadScript(scriptName, scriptContext);
			scriptStack.addElement(scriptContext);
			scriptContext.secondScreen.callMethodByName("main");
		}
		else if (cmd.equals("returnScript"))
		{
			int top;
			EmptyMenuListener scriptContext;
			// An empty stack yields null, so returnScript with nothing pushed does nothing.
			scriptContext = (top = scriptStack.size()) < 1 ? null : (EmptyMenuListener) scriptStack.elementAt(top - 1);
			if (top >= 1)
			{
				scriptStack.removeElementAt(top - 1);
			}
			if (scriptContext != null)
			{
				scriptContext.firstScreen.running = true;	
			}
		}
	}
}
