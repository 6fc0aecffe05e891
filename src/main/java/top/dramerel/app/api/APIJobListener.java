/*
 * Callback that ApiJobHandler runs after app data is applied and ad setup finishes.
 */
package top.dramerel.app.api;

public interface APIJobListener {
    void OnJobDone();
}
