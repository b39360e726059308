package unnamed;

/**
 * Listener for actions issued by a <code>DataStream</code>.
 */
public interface ActionListener {

	/**
	 * Callback for an action issued by <code>DataStream script</code>.
	 *
	 * @param script the object that sent the action.
	 * @param command identifier for the action.
	 */
	void onAction(DataStream script, String command);
}
