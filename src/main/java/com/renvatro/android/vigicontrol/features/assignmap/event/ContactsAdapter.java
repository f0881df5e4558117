/*
 * Shows a list of contacts, one row per Contact, with labelled order, name, phone, list and
 * observation fields. Each row calls that contact's phone number when tapped. Row views are
 * inflated once and then reused by the list.
 */
package com.renvatro.android.vigicontrol.features.assignmap.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Contact;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;
    Context context;

    public ContactsAdapter(Context context, List<Contact> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact contact = getItem(position);
        // A recycled row already has the contacts_items layout, so it is only inflated when the
        // list has no view to reuse.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.contacts_items, parent, false);
        }
        TextView orden = (TextView) view.findViewById(R.id.orden);
        TextView nombre = (TextView) view.findViewById(R.id.nombre);
        TextView telefono = (TextView) view.findViewById(R.id.telefono);
        TextView lista = (TextView) view.findViewById(R.id.lista);
        TextView observacion = (TextView) view.findViewById(R.id.observacion);
        TextView smartpanic = (TextView) view.findViewById(R.id.smartpanics);
        // Each label comes from a string resource and is followed by ": " and the contact's value,
        // so the prefixes follow the wrapped locale of the context.
        orden.setText(context.getString(R.string.ORDER) + ": " + contact.getTelOrden());
        nombre.setText(context.getString(R.string.NAME) + ": " + contact.getTelNombre());
        telefono.setText(context.getString(R.string.PHONE) + ": " + contact.getTelPhone());
        lista.setText(context.getString(R.string.LIST) + ": "+ contact.getTelLista());
        observacion.setText(context.getString(R.string.OBSERVATION) + ": " + contact.getTelObs());
        smartpanic.setText( context.getString(R.string.SMARTPANIC) + ": " + context.getString(R.string.YES));
        // A new listener is set on every bind and replaces the one from the row's earlier use, so
        // a recycled row always calls the contact now shown in it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly without opening the dialer, so it needs the
                // CALL_PHONE permission. Without it, startActivity throws a SecurityException.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+contact.getTelPhone()));
                context.startActivity(callIntent);
            }
        });

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }



}
