/*
 * Renders AlertMusicPlayerActionChildEntity items as list rows that show a title, a contents ID
 * and a track ID. getView reuses the recycled row or inflates a new one, and falls back to the
 * application context when none was given. It rewrites all three text fields on each call, so
 * reused rows show only the current item.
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
import jp.co.calnera.discpluslib.entity.AlertMusicPlayerActionChildEntity;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;

public class ActionMusicPlayerListAdapter extends ArrayAdapter<AlertMusicPlayerActionChildEntity> {

    private LayoutInflater layoutInflater;
    private Context context;

    public ActionMusicPlayerListAdapter(Context context, int textViewResourceId,
                                        List<AlertMusicPlayerActionChildEntity> objects) {
        super(context, textViewResourceId, objects);
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlertMusicPlayerActionChildEntity item = this.getItem(position);

        if(convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.dialog_music_player_list_item, null);
        }
        if (this.context == null){
            this.context = ExtendedApplication.getContext();
        }
        TextView textViewTitle = (TextView)convertView.findViewById(R.id.action_title);
        textViewTitle.setText(item.getTitle());

        TextView textViewContentsId = (TextView)convertView.findViewById(R.id.dmpl_contents_id);
        // The ID is converted with String.valueOf so the view shows the number itself as text.
        textViewContentsId.setText(String.valueOf(item.getContentsId()));

        TextView textViewTrackId = (TextView)convertView.findViewById(R.id.dmpl_track_id);
        textViewTrackId.setText(String.valueOf(item.getTrackId()));

        // Only the track ID gets a state colour: blue when enabled, grey when not. The title and
        // contents ID keep the colours the layout gives them, and the track ID is recoloured on
        // every call, so a reused row shows the current item's state.
        if (item.isEnabled()){
            textViewTrackId.setTextColor(ContextCompat.getColor(this.context, android.R.color.holo_blue_light));
        } else {
            textViewTrackId.setTextColor(ContextCompat.getColor(this.context, android.R.color.darker_gray));
        }
        return convertView;
    }
}
