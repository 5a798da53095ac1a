/*
 * Turns an array of Step objects into list rows. Each getView call inflates a new row and fills
 * its two text views from the step's ricetta and dettagli. It then sets the text colour and the
 * check icon from the step's integer fields. convertView is ignored, so no row state carries over
 * from one position to the next.
 */
package it.fenrelin.brewonline.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomAdapter extends ArrayAdapter<Step> {
    public CustomAdapter(Context context, int textViewResourceId,
                         Step[] objects) {
        super(context, textViewResourceId, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout params on the XML root of the row are not applied.
        View view = inflater.inflate(R.layout.row, null);


        TextView text_ricetta = (TextView) view.findViewById(R.id.textRicetta);
        TextView text_step = (TextView) view.findViewById(R.id.textStep);

        Step c = getItem(position);

        text_ricetta.setText(c.getRicetta());
        text_step.setText(c.getDettagli());
        // Only tipo 1 changes the colour. Other values keep the layout's colour, and no reset is
        // needed because the view is always new.
        if (c.getTipo() == 1) {
            text_ricetta.setTextColor(view.getResources().getColor(R.color.luppoli));
        }

        ImageView icona = (ImageView) view.findViewById(R.id.checkicon);
        if (c.getCompletato() == 1) {
            icona.setImageResource(android.R.drawable.presence_online);
        }
        // Any nonzero stop hides the icon, even when completato has just set it.
        if (c.getStop() != 0) {
            icona.setVisibility(View.INVISIBLE);
        }
        // A step whose secondi is exactly -600 gets its row click listener set to null and its
        // icon hidden, whatever completato and stop say.
        if (c.getSecondi() == -600) {
            view.setOnClickListener(null);
            icona.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
