/*
 * Lists the twelve sections and starts the activity of the tapped one; row i takes its title from
 * TITLES and its target class from SECTIONS.
 */
package com.pritafen.chinesemusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Launcher: lists the twelve sections; a tap opens one.
 */
public class MainActivity extends Activity {

	/**
	 * Sets the row order of the list. getItemCount uses this array's length, so TITLES must have
	 * an entry at every index of it.
	 */
	static final Class<?>[] SECTIONS = {
		Radio247831.class, Radio247832.class, Radio247833.class, Radio247834.class,
		Radio247835.class, Radio247836.class, Radio247837.class, Radio247838.class,
		Radio247839.class, Radio247840.class, Audio452152.class, Audio452159.class
	};
	/**
	 * Parallel to SECTIONS: the string at index i labels the section class at index i.
	 */
	static final int[] TITLES = {
		R.string.title_radio247831, R.string.title_radio247832, R.string.title_radio247833,
		R.string.title_radio247834, R.string.title_radio247835, R.string.title_radio247836,
		R.string.title_radio247837, R.string.title_radio247838, R.string.title_radio247839,
		R.string.title_radio247840, R.string.title_audio452152, R.string.title_audio452159
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RecyclerView sections = findViewById(R.id.sections);
		sections.setLayoutManager(new LinearLayoutManager(this));
		sections.setAdapter(new SectionAdapter());
	}

	private static final class SectionHolder extends RecyclerView.ViewHolder {
		final TextView title;

		SectionHolder(TextView title) {
			super(title);
			this.title = title;
		}
	}

	private final class SectionAdapter extends RecyclerView.Adapter<SectionHolder> {
		@Override
		public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The root of item_section must be a TextView, because it is cast and used as the
			// whole row.
			return new SectionHolder((TextView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_section, parent, false));
		}

		@Override
		public void onBindViewHolder(SectionHolder holder, int position) {
			// The title is bound by position, but the click reads the holder's position at tap
			// time, so a recycled holder opens the section it currently shows.
			holder.title.setText(TITLES[position]);
			holder.itemView.setOnClickListener(view -> startActivity(
					new Intent(MainActivity.this, SECTIONS[holder.getAdapterPosition()])));
		}

		@Override
		public int getItemCount() {
			return SECTIONS.length;
		}
	}
}
