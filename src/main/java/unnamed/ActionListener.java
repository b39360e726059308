package unnamed;

/**
 * Listener for actions issued by a <code>DataStream</code>.
 */
public interface ActionListener {

	/**
	 * Callback for an action issued by <code>DataStream s</code>.
	 *
	 * @param s the object that sent the action.
	 * @param e identifier for the action.
	 */
	void onAction(DataStream s, String e);
}
