/*
 * Feeds a RecyclerView with chat messages. Each row gets one of four layouts, chosen by whether
 * you sent the message and whether it carries a location, and shows text, an avatar, the send time
 * or a small map. The adapter works on the list it was given and changes it directly: the add and
 * confirm methods insert or replace entries, then make the matching notify call so the rows
 * redraw. Every message that enters the list first passes through insertAppLinks, which marks up
 * in-app event links so binding can render them with Html.fromHtml and open them on tap. Map rows
 * bind through MapView.getMapAsync, and each holder keeps its GoogleMap so onViewRecycled can
 * clear its markers.
 */
package com.evrario.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrario.R;
import com.evrario.model.Conversation;
import com.evrario.model.db.Message;
import com.evrario.util.FontLoader;
import com.evrario.util.HTMLUtils;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for Chats
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * View types returned by getItemViewType. onCreateViewHolder and onBindViewHolder branch on
     * them, and the two map types share the MapHolder binding.
     */
    public final static int TYPE_FROM_YOU = 0;
    public final static int TYPE_FROM_OTHER = 1;
    public final static int TYPE_FROM_YOU_MAP = 2;
    public final static int TYPE_FROM_OTHER_MAP = 3;
    /**
     * In insertAppLinks, any whitespace-separated word that starts with this prefix becomes the
     * message's app link.
     */
    private final static String APP_LINK_EVENT_PREFIX = "pwal://app/event";
    /**
     * Picked once in the constructor from the device's 12- or 24-hour setting, then used to format
     * every row's send time.
     */
    private SimpleDateFormat outPutDateFormat;
    /**
     * The same list the caller passed in and getChats returns; every add and confirm method edits
     * it in place.
     */
    private ArrayList<Message> chats;
    private String avatarURL;
    /**
     * Your own messages draw in the confirmed color once the server has acknowledged them, and in
     * the 50% white color while still pending.
     */
    private int confirmedBodyColor;
    private int unconfirmedBodyColor;
    private int maxTextSizeWidth;
    private Context context;
    private String unsupportedMessageText;
    /**
     * Passed to each MapView.onCreate in the MapHolder constructor.
     */
    private Bundle onCreateBundle;
    private int mapWidth;

    /**
     * Works out the sizes and colors every holder needs, then runs insertAppLinks over the first
     * list so bodies already carry their link markup before the first bind. With a 1080px window,
     * text is capped at 810px and maps are 648px wide, since the int cast truncates.
     */
    public ChatAdapter(ArrayList<Message> chats, String avatarURL, Context context, int windowWidth, Bundle onCreateBundle) {
        this.chats = chats;
        this.avatarURL = avatarURL;
        this.context = context;
        this.onCreateBundle = onCreateBundle;
        this.unconfirmedBodyColor = context.getResources().getColor(R.color.white_50);
        this.confirmedBodyColor = context.getResources().getColor(R.color.white);
        this.maxTextSizeWidth = (int) (windowWidth * 0.75);
        this.mapWidth = (int) (windowWidth * 0.6);

        if (!DateFormat.is24HourFormat(context)) {
            outPutDateFormat = new SimpleDateFormat("EEE, MMM d, hh:mm a");
        } else {
            outPutDateFormat = new SimpleDateFormat("EEE, MMM d, HH:mm");
        }

        unsupportedMessageText = context.getString(R.string.unsupported_chat_message_type);

        insertAppLinks(chats);
    }

    /**
     * Inflates the layout for the view type. Your own map rows use a plain MapHolder, while the
     * other person's map rows use FromThemMapHolder, which adds the avatar. A type outside the
     * four constants returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vw;
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_FROM_YOU) {
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_from_you, parent, false);
            vh = new FromYouHolder(vw);
        } else if (viewType == TYPE_FROM_OTHER) {
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_from_other, parent, false);
            vh = new FromThemHolder(vw);
        } else if (viewType == TYPE_FROM_OTHER_MAP) {
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_from_other_map, parent, false);
            vh = new FromThemMapHolder(vw);
        } else if (viewType == TYPE_FROM_YOU_MAP) {
            vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_from_you_map, parent, false);
            vh = new MapHolder(vw);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Message chatMessage = chats.get(position);
        int itemType = getItemViewType(position);
        if (itemType == TYPE_FROM_YOU) {
            FromYouHolder fromYouHolder = ((FromYouHolder) holder);
            // Text and link color are both set on every bind because a holder is reused for
            // confirmed and pending messages alike.
            fromYouHolder.tvChatBody.setTextColor(chatMessage.isUnConfirmed() ? unconfirmedBodyColor : confirmedBodyColor);
            fromYouHolder.tvChatBody.setLinkTextColor(chatMessage.isUnConfirmed() ? unconfirmedBodyColor : confirmedBodyColor);
            fromYouHolder.tvReadAt.setVisibility(View.GONE);
        } else if (itemType == TYPE_FROM_OTHER) {
            FromThemHolder fromThemHolder = ((FromThemHolder) holder);
            loadAvatar(fromThemHolder.ivPersonAvatar);
        } else if (itemType == TYPE_FROM_OTHER_MAP || itemType == TYPE_FROM_YOU_MAP) {
            final MapHolder mapHolder = ((MapHolder) holder);
            try {
                String dataBody = chatMessage.getBody();
                final boolean isVenue;
                final Double lat, lng;
                final String venueName;
                // A venue body is id,name,lat,lng, with any comma inside the name escaped by a
                // backslash. The lookbehind splits only on unescaped commas, so v1,Joe\,s
                // Bar,40.7,-74.0 gives the name Joe,s Bar at 40.7, -74.0.
                if (chatMessage.getMessageType().equalsIgnoreCase("venue")) {
                    isVenue = true;
                    String[] venueData = dataBody.split("(?<!\\\\),");
                    String venueID = venueData[0];
                    venueName = venueData[1].replaceAll("\\\\,", ",");
                    lat = Double.parseDouble(venueData[2]);
                    lng = Double.parseDouble(venueData[3]);
                } else if (chatMessage.getMessageType().equalsIgnoreCase("location")) {
                    // A location body is lat,lng.
                    String[] locs = dataBody.split(",");
                    isVenue = false;
                    venueName = null;
                    lat = Double.parseDouble(locs[0]);
                    lng = Double.parseDouble(locs[1]);
                } else {
                    isVenue = false;
                    venueName = null;
                    lat = null;
                    lng = null;
                }

                //Marker location
                final LatLng loc = new LatLng(lat, lng);


                // The callback can run after this bind returns. It uses the final values captured
                // here, so bindMap gets this message's location.
                mapHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        bindMap(mapHolder, loc, venueName, isVenue, googleMap);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                // No location to open: drop the listener a recycled holder kept from bindMap.
                mapHolder.overlayClick.setOnClickListener(null);
            }
            // Avatar and read-label handling sit outside the try, so they run even when the
            // location could not be parsed.
            if (itemType == TYPE_FROM_OTHER_MAP) {
                FromThemMapHolder fromMapHolder = ((FromThemMapHolder) holder);
                loadAvatar(fromMapHolder.ivPersonAvatar);
            } else {
                ((MapHolder) holder).tvReadAt.setVisibility(View.GONE);
            }
        }


        // In text rows, a body with an app link is rendered as HTML, showing the underline from
        // insertAppLinks, and tapping it opens the link with ACTION_VIEW. A plain body clears any
        // tap listener the recycled holder kept. In both cases Linkify then scans the text just
        // set for web, email, phone and map links.
        if (itemType == TYPE_FROM_YOU || itemType == TYPE_FROM_OTHER) {
            TextMessageHolder textHolder = (TextMessageHolder) holder;
            if (chatMessage.isSupportedMessageType()) {
                if (chatMessage.isHasAppLink()) {
                    textHolder.tvChatBody.setText(Html.fromHtml(chatMessage.getBody()));
                    textHolder.tvChatBody.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(chatMessage.getAppLink()));
                            context.startActivity(i);
                        }
                    });
                } else {
                    textHolder.tvChatBody.setOnClickListener(null);
                    textHolder.tvChatBody.setText(chatMessage.getBody());
                }
                Linkify.addLinks(textHolder.tvChatBody, Linkify.ALL);
            } else {
                // Unsupported types show the HTML notice string, and this adapter's onClick
                // handles taps on it.
                textHolder.tvChatBody.setText(Html.fromHtml(unsupportedMessageText));
                textHolder.tvChatBody.setOnClickListener(this);
            }
        }

        // Clean display date
        try {
            // Every holder extends BaseMessageHolder, so each row gets its send time turned from
            // Conversation.FROM_DATE_FORMAT into the device's format.
            BaseMessageHolder baseHolder = (BaseMessageHolder) holder;
            baseHolder.tvChatTimeDisplay.setText(outPutDateFormat.format(
                    Conversation.FROM_DATE_FORMAT.parse(chatMessage.getSent_at())));
        } catch (ParseException e) {
            e.printStackTrace();
            // Clears the time a recycled holder showed for its previous message.
            ((BaseMessageHolder) holder).tvChatTimeDisplay.setText("");
        }
    }

    // /////////////////////////////////////////////////////
    // Chat Messages
    // ////////////////////////////////////////////////////
    class BaseMessageHolder extends RecyclerView.ViewHolder {
        /**
         * Time label shared by all four row layouts. It uses FontLoader style 1, while body and
         * read labels use style 0.
         */
        public TextView tvChatTimeDisplay;

        public BaseMessageHolder(View itemView) {
            super(itemView);
            tvChatTimeDisplay = (TextView) itemView.findViewById(R.id.tvChatTimeDisplay);
            FontLoader.set(itemView.getContext(), tvChatTimeDisplay, 1);
        }
    }

    /**
     * Adds the body text view, capped at maxTextSizeWidth so long messages wrap instead of
     * spanning the row.
     */
    class TextMessageHolder extends BaseMessageHolder {
        public TextView tvChatBody;

        public TextMessageHolder(View itemView) {
            super(itemView);
            tvChatBody = (TextView) itemView.findViewById(R.id.tvChatBody);
            tvChatBody.setMaxWidth(maxTextSizeWidth);
            FontLoader.set(itemView.getContext(), tvChatBody, 0);
        }
    }

    /**
     * Text row from the other person; onBindViewHolder loads the avatar into it.
     */
    class FromThemHolder extends TextMessageHolder {
        public ImageView ivPersonAvatar;

        public FromThemHolder(View itemView) {
            super(itemView);
            ivPersonAvatar = (ImageView) itemView.findViewById(R.id.ivPersonAvatar);
        }
    }

    /**
     * Map row from the other person. As a MapHolder it reuses the map binding and adds the avatar.
     */
    class FromThemMapHolder extends MapHolder {
        public ImageView ivPersonAvatar;

        public FromThemMapHolder(View itemView) {
            super(itemView);
            ivPersonAvatar = (ImageView) itemView.findViewById(R.id.ivPersonAvatar);
        }
    }

    /**
     * Text row for your own messages; the read label is looked up here but hidden on every bind.
     */
    class FromYouHolder extends TextMessageHolder {
        public TextView tvReadAt;

        public FromYouHolder(View itemView) {
            super(itemView);
            tvReadAt = (TextView) itemView.findViewById(R.id.tvReadAt);
            FontLoader.set(tvReadAt.getContext(), tvReadAt, 0);
        }

    }

    // /////////////////////////////////////////////////////
    // Chat Map
    // ////////////////////////////////////////////////////
    class MapHolder extends BaseMessageHolder {
        /**
         * onCreate(onCreateBundle) in the constructor starts this MapView's lifecycle. The map
         * itself is not clickable; overlayClick, sized to the same width, takes the taps instead.
         */
        public MapView mapView;
        public FrameLayout chatWindow;
        public View overlayClick;
        /**
         * Set by bindMap once getMapAsync delivers the map. It stays null until then, which
         * onViewRecycled checks for.
         */
        private GoogleMap map;
        private TextView tvReadAt;

        public MapHolder(View itemView) {
            super(itemView);
            mapView = (MapView) itemView.findViewById(R.id.mapView);
            mapView.getLayoutParams().width = mapWidth;
            mapView.setClickable(false);
            mapView.onCreate(onCreateBundle);
            chatWindow = (FrameLayout) itemView.findViewById(R.id.chatWindow);
            tvReadAt = (TextView) itemView.findViewById(R.id.tvReadAt);
            // The null check lets a map layout leave out the read label.
            if (tvReadAt != null) {
                FontLoader.set(tvReadAt.getContext(), tvReadAt, 0);
            }
            overlayClick = (View) itemView.findViewById(R.id.overlayClick);
            overlayClick.getLayoutParams().width = mapWidth;
        }

        public void setMap(GoogleMap map) {
            this.map = map;
        }

        public GoogleMap getMap() {
            return this.map;
        }
    }

    /**
     * Clears the markers on a holder's map when its row is recycled, so a holder reused for
     * another location does not show the old marker next to the new one.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof MapHolder) {
            MapHolder mapHolder = (MapHolder) holder;
            if (mapHolder.mapView != null) {
                if (mapHolder.getMap() != null) {
                    mapHolder.getMap().clear();
                }
            }
        }
    }

    /**
     * Runs once the map is ready. It stores the map on the holder, makes overlay taps open the
     * location outside the app and adds the custom marker. A venue's marker gets a title, and its
     * info window opens at once. A plain location has its marker and info-window click listeners
     * removed.
     */
    private void bindMap(final MapHolder mapHolder, final LatLng loc, final String venueName, final boolean isVenue, GoogleMap googleMap) {
        mapHolder.setMap(googleMap);

        MarkerOptions opts = new MarkerOptions()
                .position(loc)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));

        mapHolder.overlayClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMapForVenue(mapHolder.itemView.getContext(), loc, venueName);
            }
        });

        if (isVenue) {
            opts.title(venueName);
        } else {
            googleMap.setOnMarkerClickListener(null);
            googleMap.setOnInfoWindowClickListener(null);
        }

        Marker marker = googleMap.addMarker(opts);
        if (isVenue) {
            marker.showInfoWindow();
        }


        // The camera centers north of the marker, by 0.0015 degrees of latitude for venues and
        // 0.0008 otherwise. This puts the marker below the middle of the small map, with more
        // space above it when a venue's info window is open. The map toolbar is also turned off.
        LatLng adjustedLatLng = new LatLng(loc.latitude + (isVenue ? .0015 : .0008), loc.longitude);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustedLatLng));
    }




    /**
     * Passes the coordinates and the venue name, which is null for plain locations, to HTMLUtils.
     */
    private void openMapForVenue(Context context, LatLng loc, String name) {
        HTMLUtils.openMapAtLocation(context, loc.latitude, loc.longitude, name);
    }

    /**
     * Tags each message in place and returns the same list, so callers can pass the result
     * straight to addAll. A null list comes back unchanged.
     */
    private ArrayList<Message> insertAppLinks(ArrayList<Message> messages) {
        if (messages != null) {
            for (int i=0; i<messages.size(); i++) {
                Message m = messages.get(i);
                insertAppLinks(m);
            }
        }
        return messages;
    }

    private Message insertAppLinks(Message message) {

        if (message != null && !message.isHasAppLink()) {
            String body = message.getBody();

            if (!TextUtils.isEmpty(body)) {
                String[] words = body.split("\\s+");
                for (int i=0; i<words.length; i++) {
                    if (words[i].startsWith(APP_LINK_EVENT_PREFIX)) {
                        String eventAppLink = words[i];
                        String encodedAppLink = TextUtils.htmlEncode(eventAppLink);
                        message.setBody(TextUtils.htmlEncode(body).replace(encodedAppLink, "<u>" + encodedAppLink + "</u>" ));
                        message.setAppLink(eventAppLink);
                        message.setHasAppLink(true);
                    }
                }
            }
        }
        return message;
    }


        /**
         * Every message from the other person shows the same avatarURL, scaled to fill the view
         * and cropped to its center.
         */
        private void loadAvatar(ImageView ivImage) {
        Picasso.with(ivImage.getContext())
                .load(avatarURL)
                .fit()
                .centerCrop()
                .into(ivImage);
    }

    /**
     * Combines the sender and isLocation into one of the four view types.
     */
    @Override
    public int getItemViewType(int position) {
        boolean isLocation = chats.get(position).isLocation();
        return chats.get(position).isFromYou() ?
                (isLocation ? TYPE_FROM_YOU_MAP : TYPE_FROM_YOU) :
                (isLocation ? TYPE_FROM_OTHER_MAP : TYPE_FROM_OTHER);
    }

    @Override
    public int getItemCount() {
        return chats != null ? chats.size() : 0;
    }

    /**
     * Replaces the pending local message whose id equals internalUnconfirmedID with the server's
     * copy m. The copy is marked confirmed, given serverID and tagged, and only that row redraws.
     * The id is checked for null before the numeric comparison. If m is null or no id matches, the
     * list stays as it was.
     */
    public void messageResponseFromServer(Message m, long internalUnconfirmedID, String serverID) {
        if (m != null) {
            int pos = -1;
            for (int i = 0; i < chats.size(); i++) {
                if (chats.get(i).getId() != null) {
                    Log.i("messageResponse", "CHAT ID IS " + chats.get(i).getId() + " | ==  " + internalUnconfirmedID);
                }
                if (chats.get(i).getId() != null && (chats.get(i).getId() == internalUnconfirmedID)) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                m.setUnConfirmed(false);
                m.setServerID(serverID);
                chats.set(pos, insertAppLinks(m));
                this.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Inserts m in send-time order. The loop moves past each leading message sent strictly earlier
     * and stops at the first one that is not, so a message with an equal time goes before the
     * existing one. With times 10, 20, 30 and a new 25, the index is 2. If any date fails to
     * parse, the message is not added.
     */
    public void addNewChatMessageFromGCM(Message m) {
        // Where to add this new chat message
        int lastPosWhereDateIsSmaller = 0;

        try {
            long currentMessageInMillis = Conversation.FROM_DATE_FORMAT.parse(m.getSent_at()).getTime();
            for (int i = 0; i < chats.size(); i++) {
                if (currentMessageInMillis > Conversation.FROM_DATE_FORMAT.parse(chats.get(i).getSent_at()).getTime()) {
                    lastPosWhereDateIsSmaller = i + 1;
                } else {
                    break;
                }
            }
            chats.add(lastPosWhereDateIsSmaller, insertAppLinks(m));
            notifyItemInserted(lastPosWhereDateIsSmaller);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a synced message. The search starts at the local message whose server id equals
     * lastConfirmedChatMessageID, or at the start of the list when none does. A pending message
     * with the same body, or a confirmed one with the same server id, is replaced by m. Otherwise
     * m is inserted by date through addNewChatMessageFromGCM.
     */
    public void addNewChatMessageFromUpdate(Message m, String lastConfirmedChatMessageID) {
        int posToInsertFrom = -1;
        // loop until the last confirmed id
        for (int i = 0; i < chats.size(); i++) {
            Message chat = chats.get(i);
            if (chat.getServerID() != null && chat.getServerID().equals(lastConfirmedChatMessageID)) {
                posToInsertFrom = i;
                break;
            }
        }

        // look for an existing copy of this message from the last confirmed one on; the body is
        // encoded as the local copy's was, so the two compare equal
        insertAppLinks(m);
        for (int i = Math.max(posToInsertFrom, 0); i < chats.size(); i++) {
            Message chat = chats.get(i);
            if ((chat.isUnConfirmed() && chat.getBody().equals(m.getBody()))
                    ||
                    (chat.isConfirmed() && chat.getServerID() != null && chat.getServerID().equals(m.getServerID()))) {
                // this might be a confirmed message, let's confirm it
                chats.set(i, insertAppLinks(m));
                notifyItemChanged(i);
                return;
            }
        }

        // no existing copy found, insert it by date
        addNewChatMessageFromGCM(m);

    }

    /**
     * Listener that onBindViewHolder sets on the bodies of unsupported message types.
     */
    @Override
    public void onClick(View view) {
        // unsupported message type: open the app's store page
        HTMLUtils.openURLOutsideOfApp(view.getContext(), "https://play.google.com/store/apps/details?id=com.evrario");
    }

    /**
     * Adds the older messages at the top in their given order and notifies that range, so the new
     * rows appear above the current ones.
     */
    public void addOldChatMessagesFromUpdate(ArrayList<Message> messages) {
        chats.addAll(0, insertAppLinks(messages));
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Appends at the end, without the date ordering that addNewChatMessageFromGCM uses.
     */
    public void addNewChatMessage(Message m) {
        chats.add(insertAppLinks(m));
        notifyItemInserted(chats.size() - 1);
    }

    /**
     * Returns the live list itself, so changes made through it bypass the adapter's notify calls.
     */
    public ArrayList<Message> getChats() {
        return chats ;
    }

}
