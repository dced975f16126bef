/*
 * Backs a sectioned contact list with one section per group, followed by a trailing create-group
 * section. updateData turns a group-to-contacts map into containers sorted by each group's
 * creation time, plus a flat contact list in the same order. getNumHeaders and getCountForHeader
 * expose the sections, getView binds contact rows, and getHeaderView binds group headers. The
 * editMode flag decides whether remove controls are shown. Every user action (removing, adding or
 * opening contacts, toggling, removing or creating groups) is passed to the
 * ContactActivityInterface listener, and the adapter never edits its own data in response.
 */
package com.mm.neopanicguard.neopg.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.objects.OneContactResponse;
import com.mm.neopanicguard.neopg.objects.OneGroupResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Flat rows in section order. The positions that getView receives, and that are stored in view
     * tags, index this list.
     */
    private ArrayList<OneContactResponse> contactsList;
    /**
     * One entry per group, with the footer appended last. Section indexes given to getHeaderView
     * and getCountForHeader index this list.
     */
    private ArrayList<ContactsContainer> contactsContainers;
    private ContactActivityInterface contactsListner;
    /**
     * Read only while binding, so the list must be redrawn after this changes before the remove
     * controls appear or disappear.
     */
    private boolean editMode;
    /**
     * This name, together with FOOTER_ID, marks the create-group footer section.
     */
    private static final String FOOTER = "footer";
    private static final String FOOTER_ID = "-1";

    public void setContactsListner(ContactActivityInterface contactsListner) {
        this.contactsListner = contactsListner;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Rebuilds both lists from scratch, so repeated calls never duplicate rows. The sort runs
     * after each add, so the containers end up in ascending order of group creation time. Contacts
     * are then flattened in that order. Example: if group A was created before group B, and A
     * holds 2 contacts while B holds 3, rows 0-1 belong to A and rows 2-4 belong to B.
     */
    public void updateData(HashMap<OneGroupResponse, ArrayList<OneContactResponse>> contacts) {
        contactsList = new ArrayList<>();
        contactsContainers = new ArrayList<>();
        for (OneGroupResponse key : contacts.keySet()) {
            contactsContainers.add(new ContactsContainer(key, contacts.get(key)));
            Collections.sort(contactsContainers, new DateComparator());
        }

        for (ContactsContainer item : contactsContainers) {
            contactsList.addAll(item.oneContactResponses);
        }
        // Added after sorting and flattening, so the footer is always the last section and adds no
        // rows to contactsList.
        addFooter();
    }

    /**
     * The listener is stored before updateData runs. The map must not be null, because updateData
     * iterates its keys.
     */
    public ContactsAdapter(Context context, HashMap<OneGroupResponse, ArrayList<OneContactResponse>> contacts, ContactActivityInterface listner) {
        contactsListner = listner;
        inflater = LayoutInflater.from(context);

        updateData(contacts);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * The footer's contact list is empty, so getCountForHeader returns 0 for the last section.
     */
    private void addFooter() {
        OneGroupResponse currentFooter = new OneGroupResponse();
        currentFooter.id = FOOTER_ID;
        currentFooter.name = FOOTER;
        contactsContainers.add(new ContactsContainer(currentFooter, new ArrayList<>()));
    }

    public int getCountForHeader(int section) {
        return contactsContainers.get(section).oneContactResponses.size();
    }

    public int getNumHeaders() {
        return contactsContainers.size();
    }

    @Override
    public Object getItem(int position) {
        return contactsList.get(position);
    }

    @Override
    public int getCount() {
        return contactsList.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id is not stable across updateData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderItem viewHolder;

        if (convertView == null) {
            // create a new view if there is not one available for reuse
            convertView = inflater.inflate(R.layout.item_contact, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.init(convertView);
            convertView.setTag(viewHolder);

        } else {
            // re-use an existing view
            viewHolder = (ContactsAdapter.ViewHolderItem) convertView.getTag();
        }

        OneContactResponse oneContactResponse = contactsList.get(position);
        // A row whose id is the footer id and whose name is AddToGroup is drawn as an add button.
        // Tapping it passes that row's group, taken from current, to addContact.
        if (oneContactResponse.id.equalsIgnoreCase(FOOTER_ID) && oneContactResponse.name.equalsIgnoreCase("AddToGroup")) {
            viewHolder.add.setVisibility(View.VISIBLE);
            viewHolder.imageContact.setVisibility(View.GONE);
            viewHolder.contactName.setText(R.string.add);
            viewHolder.imageRemoveContact.setVisibility(View.GONE);
            // The position is stored in the tag and read back when the view is tapped, so the
            // listener acts on the row the view is currently bound to.
            viewHolder.add.setTag(position);
            View.OnClickListener onClickListenerAddContact = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    contactsListner.addContact(contactsList.get(position).current);
                }
            };
            viewHolder.add.setOnClickListener(onClickListenerAddContact);
            return convertView;
        } else {
            // These resets matter because a recycled view may previously have been drawn as an add
            // row.
            convertView.setOnClickListener(null);
            viewHolder.imageContact.setVisibility(View.VISIBLE);
            viewHolder.add.setVisibility(View.GONE);
        }

        viewHolder.contactName.setText(oneContactResponse.name);
        if (editMode) {
            viewHolder.imageRemoveContact.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageRemoveContact.setVisibility(View.GONE);
        }
        // Both a tap on the remove icon and a long press on the avatar ask the listener to confirm
        // removal. They pass the group id from current and the contact's own id.
        View.OnClickListener onClickListenerRemoveContact = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                removeContact(position);
            }
        };
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = (int)v.getTag();
                removeContact(position);
                return false;
            }
        };
        viewHolder.imageRemoveContact.setTag(position);
        viewHolder.imageRemoveContact.setOnClickListener(onClickListenerRemoveContact);

        viewHolder.imageContact.setTag(position);
        viewHolder.imageContact.setOnClickListener(onClickListenerOpenContact);
        viewHolder.imageContact.setOnLongClickListener(longClickListener);
        return convertView;
    }

    private void removeContact(int position) {
        String groupId = contactsList.get(position).current.id;
        String contactId = contactsList.get(position).id;
        contactsListner.showRemoveContact(groupId, contactId);
    }

    /**
     * Inflates a new header view on every call and ignores convertView. The footer section returns
     * a separate create-group view instead, and tapping it calls showCreateNewGroup.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_header_contacts, parent, false);
        ViewHolderHeader viewHolder = new ViewHolderHeader();
        viewHolder.init(view);
        OneGroupResponse groupResponseXML = contactsContainers.get(position).oneGroupResponse;
        if (groupResponseXML.id.equalsIgnoreCase(FOOTER_ID) && groupResponseXML.name.equalsIgnoreCase(FOOTER)) {
            View footer = inflater.inflate(R.layout.group_create, null, false);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactsListner.showCreateNewGroup();
                }
            });
            return footer;
        }

        viewHolder.grout_title_text_view.setText(groupResponseXML.name);
        // In edit mode, a non-default group can be removed by tapping either its icon or its
        // title. A default group keeps the icon's space (INVISIBLE) but gets no listener. Outside
        // edit mode both listeners are cleared.
        if (editMode) {
            viewHolder.imageRemoveGroup.setTag(position);
            viewHolder.grout_title_text_view.setTag(position);
            Log.i(getClass().getSimpleName(), "is_default = " + groupResponseXML.is_default);
            if (!groupResponseXML.isDefaultGroup()) {
                viewHolder.imageRemoveGroup.setVisibility(View.VISIBLE);
                viewHolder.imageRemoveGroup.setOnClickListener(onClickListenerRemoveGroup);
                viewHolder.grout_title_text_view.setOnClickListener(onClickListenerRemoveGroup);
            } else {
                viewHolder.imageRemoveGroup.setVisibility(View.INVISIBLE);
                viewHolder.imageRemoveGroup.setOnClickListener(null);
                viewHolder.grout_title_text_view.setOnClickListener(null);
            }
        } else {
            viewHolder.imageRemoveGroup.setVisibility(View.INVISIBLE);
            viewHolder.imageRemoveGroup.setOnClickListener(null);
            viewHolder.grout_title_text_view.setOnClickListener(null);
        }
        boolean isActive = false;
        // A null or zero active value counts as inactive, and any other value counts as active.
        if (groupResponseXML.active != null && groupResponseXML.active != 0) {
            isActive = true;
        }

        // setChecked runs before the listener is attached, and each header view is new, so binding
        // never reports a change back to the listener.
        viewHolder.toggleButton.setChecked(isActive);

        viewHolder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                contactsListner.setGroupActivated(isChecked, groupResponseXML);
            }
        });
        return view;
    }

    static class ViewHolderHeader {
        TextView grout_title_text_view;
        ImageView imageRemoveGroup;
        ToggleButton toggleButton;

        void init(View view) {
            grout_title_text_view = (TextView) view.findViewById(R.id.grout_title_text_view);
            imageRemoveGroup = (ImageView) view.findViewById(R.id.removeGroup);
            toggleButton = (ToggleButton) view.findViewById(R.id.toggleEnableGroup);
        }
    }

    static class ViewHolderItem {
        TextView contactName;
        ImageView imageContact;
        ImageView imageRemoveContact;
        ImageView add;

        void init(View view) {
            contactName = (TextView) view.findViewById(R.id.user_name_textview);
            imageContact = (ImageView) view.findViewById(com.mm.hollieguard.R.id.avatar);
            imageRemoveContact = (ImageView) view.findViewById(R.id.delete_button);
            add = (ImageView) view.findViewById(R.id.add);
        }
    }

    /**
     * Shared by all headers. It reads the section index from the tapped view's tag and passes that
     * group's id to removeGroup.
     */
    View.OnClickListener onClickListenerRemoveGroup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            String id = contactsContainers.get(position).oneGroupResponse.id;
            contactsListner.removeGroup(id);
        }
    };

    /**
     * Opens the contact whose row index is stored in the avatar's tag.
     */
    View.OnClickListener onClickListenerOpenContact = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            contactsListner.openContact(contactsList.get(position).id);
        }
    };

    public static class ContactsContainer {
        private OneGroupResponse oneGroupResponse;
        private ArrayList<OneContactResponse> oneContactResponses;

        public ContactsContainer(OneGroupResponse oneGroupResponse, ArrayList<OneContactResponse> oneContactResponses) {
            this.oneGroupResponse = oneGroupResponse;
            this.oneContactResponses = oneContactResponses;
        }
    }

    public static class DateComparator implements Comparator<ContactsContainer> {

        /**
         * Holds the pattern used by compare to parse each group's created string.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public int compare(ContactsContainer object1, ContactsContainer object2) {
            // Orders groups by parsed creation time, earliest first. If either string fails to
            // parse, the stack trace is printed and the pair compares as equal.
            try {
                return dateFormat.parse(object1.oneGroupResponse.created).compareTo(dateFormat.parse(object2.oneGroupResponse.created));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Every user action in the list ends in one of these callbacks, which do the actual work.
     */
    public interface ContactActivityInterface {
        void removeGroup(String id);

        void setGroupActivated(boolean isActive, OneGroupResponse group);

        void showRemoveContact(String groupId, String contactId);

        void addContact(OneGroupResponse group);

        void showCreateNewGroup();

        void openContact(String contactId);
    }
}
