package top.dramerel.app.interfaces;

import top.dramerel.app.model.ApplicationsItemListModel;

/**
 * Told after an app row was tapped and its excluded flag changed.
 */
public interface ApplicationsRvAdapterListener {
    void onAppClicked(int position, ApplicationsItemListModel item);
}
