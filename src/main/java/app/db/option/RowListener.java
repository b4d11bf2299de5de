/*
 * RefreshListener extended with methods that check and highlight row Views.
 */
package app.db.option;

import android.view.View;

public interface RowListener extends RefreshListener{

    void checkIsRowLoaded(View currentRow);

    void highlightRow(View draftView, int toolType);

}
