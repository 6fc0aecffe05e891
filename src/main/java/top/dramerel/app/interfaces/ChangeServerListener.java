package top.dramerel.app.interfaces;

/**
 * Told when the user picks another server in the server list.
 */
public interface ChangeServerListener {
    void onChangedServer();
}
