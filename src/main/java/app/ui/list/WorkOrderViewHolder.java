/*
 * Holds the item view of a work order row and resolves its six text views (id, priority,
 * description, tool number, office and scheduled date) lazily. Each getter calls findViewById only
 * while its cached field is null, then returns the stored view. The fields are public, so a caller
 * can preset them, and a preset view is returned without a lookup.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import com.bratenix.R;

public class WorkOrderViewHolder {
    public View itemView = null;
    public TextView idView = null, priorityView = null, descriptionView = null, toolNumberView = null, officeView = null, scheduledOnView = null;

    public WorkOrderViewHolder(View view) {
        itemView = view;
    }

    public TextView getDescriptionView() {
        if (descriptionView == null)
            descriptionView = itemView.findViewById(R.id.textWODESC);
        return descriptionView;
    }

    public TextView getOfficeView() {
        if (officeView == null)
            officeView = itemView.findViewById(R.id.textOFFICENAME);
        return officeView;
    }

    public TextView getPriorityView() {
        if (priorityView == null)
            priorityView = itemView.findViewById(R.id.textPRIORITY);
        return priorityView;
    }

    public TextView getIdView() {
        if (idView == null)
            idView = itemView.findViewById(R.id.textWOID);
        return idView;
    }

    public TextView getScheduledOnView() {
        if (scheduledOnView == null)
            scheduledOnView = itemView.findViewById(R.id.textSCHEDULEDON);
        return scheduledOnView;
    }

    public TextView getToolNumberView() {
        if (toolNumberView == null)
            toolNumberView = itemView.findViewById(R.id.textTOOLNUMBER);
        return toolNumberView;
    }
}
