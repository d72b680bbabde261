/*
 * Abstract base for single-line text rows; subclasses supply each row's label by position, the
 * item count and the action for a chosen row. Binding sets the text and a click listener. When
 * chosenOnFocus is true, gaining focus also chooses the row.
 */
package com.belrivio.implayer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import implayer.apphosts1.highway.R;

/**
 * Rows of one line of text. A click hands the row's position to onRowChosen, and so does focus
 * when the subclass asks for it.
 */
public abstract class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.ViewHolder> {

    private final boolean chosenOnFocus;

    TextListAdapter(boolean chosenOnFocus) {
        this.chosenOnFocus = chosenOnFocus;
    }

    abstract String label(int position);

    abstract void onRowChosen(int position);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(label(position));
        // position is the value at bind time, so onRowChosen receives the index the row had when
        // it was last bound.
        holder.itemView.setOnClickListener(v -> onRowChosen(position));
        if (chosenOnFocus) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    onRowChosen(position);
                }
            });
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            // The root of the text_row layout is cast to TextView, so it must be a TextView or the
            // cast throws.
            text = (TextView) itemView;
        }
    }
}
