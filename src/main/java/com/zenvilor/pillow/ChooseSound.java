/*
 * Shows each name from the sounds array as a list row, with the row icon visible only at the index
 * given in the current_sound extra. Tapping a row finishes with RESULT_OK and that row's position
 * as "newSound". Leaving with Back sets no result, so the caller sees RESULT_CANCELED.
 */
package com.zenvilor.pillow;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the sounds with the playing one marked, and returns the picked index as "newSound".
 */
public class ChooseSound extends ListActivity {

	/** Index of the playing sound, or -1 when nothing plays. */
	private int current_sound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_sound_list);
		// Defaults to -1 when the extra is missing, which matches no position, so no row is
		// marked.
		current_sound = getIntent().getIntExtra("com.zenvilor.pillow.current_sound", -1);
		setListAdapter(new SoundAdapter(this, getResources().getStringArray(R.array.sounds)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("newSound", position));
		finish();
	}

	private class SoundAdapter extends ArrayAdapter<String> {
		SoundAdapter(Context context, String[] names) {
			super(context, R.layout.row, names);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);
			((TextView) row.findViewById(R.id.toptext)).setText(getItem(position));
			// Both branches are needed because a recycled row keeps whatever visibility its last
			// position gave it. INVISIBLE rather than GONE keeps the icon's space, so the names
			// stay aligned.
			row.findViewById(R.id.icon).setVisibility(position == current_sound ? View.VISIBLE : View.INVISIBLE);
			return row;
		}
	}
}
