/*
 * Renders each AlertActionChildEntity in a list as a row that shows its title, coloured by whether
 * the action is enabled. ArrayAdapter holds the items. getView fetches one item by position,
 * reuses or inflates the row, and sets the text and colour on every call, so a recycled row never
 * keeps the previous item's values.
 */
package jp.co.calnera.discpluslib.activity.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.calnera.discpluslib.R;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;

public class ActionListAdapter extends ArrayAdapter<AlertActionChildEntity> {

    private LayoutInflater layoutInflater;
    private Context context;

    public ActionListAdapter(Context context, int textViewResourceId,
                             List<AlertActionChildEntity> objects) {

        super(context, textViewResourceId, objects);

        this.layoutInflater =
                (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AlertActionChildEntity item = this.getItem(position);

        if(convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.dialog_list_item, null);
        }
        // Colour lookups need a context. If none was stored, the application context from
        // ExtendedApplication is taken and kept for later rows.
        if (this.context == null){
            this.context = ExtendedApplication.getContext();
        }
        TextView textViewTitle = (TextView)convertView.findViewById(R.id.action_title);
        textViewTitle.setText(item.getTitle());

        // Enabled items use the colour resource the item supplies. Disabled items are grey
        // whatever that resource is.
        if (item.isEnabled()){
            textViewTitle.setTextColor(ContextCompat.getColor(this.context, item.getTextColor()));
        } else {
            textViewTitle.setTextColor(ContextCompat.getColor(this.context, android.R.color.darker_gray));
        }
        return convertView;
    }
}
