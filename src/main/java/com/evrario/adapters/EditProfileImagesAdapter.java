/*
 * Drives a profile screen's RecyclerView in which position 0 always shows the supplied header view
 * and the other rows depend on two mode flags. Outside edit mode the second row shows the supplied
 * parent view. In edit mode each photo in the shared images list gets a row at its index plus one,
 * followed by add-photo slots that keep the total at five rows or more. Avatar mode counts only
 * the header and the photos, so no add slots appear. Taps on a photo row lead to a remove
 * confirmation or, in avatar mode, a set-picture job, both queued as background jobs. A long-press
 * starts a drag through the drag listener, onItemMove reorders the list in place, and addPhoto and
 * removePhoto change the list and notify the affected rows.
 */
package com.evrario.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.R;
import com.evrario.jobs.DeletePhotoJob;
import com.evrario.jobs.SetProfilePictureJob;
import com.evrario.model.Photo;
import com.evrario.screen.MyProfileActivity;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.PhotoHelper;
import com.evrario.util.draghelper.ItemTouchHelperAdapter;
import com.evrario.util.draghelper.ItemTouchHelperViewHolder;
import com.evrario.util.draghelper.OnStartDragListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class EditProfileImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter{
    public static final String TAG = "EditProfileImagesAdapt";
    public static final int TYPE_HEADER_AVATAR = 0;
    public static final int TYPE_EDIT_PROFILE = 1;
    public static final int TYPE_ADD_PHOTO = 2;
    public static final int TYPE_REMOVE_PHOTO = 3;

    /**
     * Receives the photo holder on long-press so an external touch helper can start the drag.
     * Long-presses are ignored in avatar mode.
     */
    private final OnStartDragListener mDragStartListener;

    /**
     * This is the caller's list itself, not a copy, so reorders, adds and removes made here are
     * visible through getImages and to whoever passed it in. A row's position is its list index
     * plus one, because of the header.
     */
    private ArrayList<ProfileImage> images;

    /**
     * Becomes the item view of the header holder, so this single view instance backs row 0.
     * editProfileParent does the same for the parent row.
     */
    private View avatarHeader;
    private View editProfileParent;
    /**
     * Both flags change the row count and the row types, so set them through the setters, which
     * rebind the whole list.
     */
    private boolean editPhotoMode = false;
    private boolean chooseProfilePicMode = false;

    private PhotoHelper photoHelper;
    private final MyProfileActivity act;

    public EditProfileImagesAdapter(MyProfileActivity act, OnStartDragListener dragListener, ArrayList<ProfileImage> mItems,
                             View headerView, View parentView, PhotoHelper photoHelper){
        this.mDragStartListener = dragListener;
        this.act = act;
        images = mItems;
        avatarHeader = headerView;
        editProfileParent = parentView;
        this.photoHelper = photoHelper;
    }

    /**
     * Header and parent rows wrap the prebuilt views, while photo and add rows inflate the same
     * layout and differ only in their overlay. Listeners are attached once per holder, so they
     * read the row's image from the overlay tag at click time instead of capturing it. Outside
     * edit mode a photo or add type gets no holder, and null is returned.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if(viewType == TYPE_HEADER_AVATAR) {
            holder = new EmptyViewHolder(avatarHeader);
        } else if(viewType == TYPE_EDIT_PROFILE){
            holder = new EmptyViewHolder(editProfileParent);
        } else if(isEditPhotoMode()) {
            View vw = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_profile_edit_image_item, parent, false);
            final ViewHolder vh = new ViewHolder(vw);
            holder = vh;

            // Only photo rows can start a drag; add slots never do.
            if (viewType == TYPE_REMOVE_PHOTO) {
                vh.ivIconOverlay.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (isChooseAvatarMode())
                            return false;
                        mDragStartListener.onStartDrag(vh);
                        return true;
                    }
                });
            } else if (viewType == TYPE_ADD_PHOTO) {
                // Add slots hide the preview and show the add icon. onBindViewHolder never binds
                // them, so this setup and a null tag stay in place.
                vh.ivEditImagePreview.setVisibility(View.GONE);
                vh.ivIconOverlay.setBackgroundResource(R.color.dark_gray_50);
                vh.ivIconOverlay.setImageResource(R.drawable.ic_edit_gallery_add);
            }
            vh.ivIconOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null tag means an add slot, which opens the source picker. A tagged
                    // overlay belongs to a photo row. Passing act selects the MyProfileActivity
                    // overload, which can offer Facebook photos.
                    ProfileImage image = null;
                    try {
                        image = (ProfileImage) view.getTag();
                    } catch(Exception e){}
                    if(image == null){
                        Log.i(TAG, "ADDING NEW IMAGE");
                        showCameraGalleryDialog(photoHelper, act, R.string.upload_a_photo);
                    } else {
                        // In avatar mode a tap makes the photo the profile picture instead of
                        // offering removal.
                        if(isChooseAvatarMode()){
                            launchAvatarChoiceJob(image);
                            return;
                        }
                        showRemoveDialog(image, view.getContext());
                    }
                }
            });
        }
        return holder;
    }

    /**
     * Shows with Facebook Photos option
     */
    public static void showCameraGalleryDialog(PhotoHelper photoHelper, final MyProfileActivity context, int title){
        // The Facebook-enabled item array is used only while LogicUtil reports a Facebook login.
        // Selection 2 opens the activity's Facebook photo selector.
        int arrayToUse = R.array.photo_sources;
        if(LogicUtil.isUserLoggedIntoFB()) {
            arrayToUse = R.array.photo_sources_fb;
        }
        new MaterialDialog.Builder(context)
                .title(title)
                .items(arrayToUse)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if(which == 0){
                            photoHelper.launchCameraIntent(PhotoHelper.PICK_FROM_CAMERA);
                        } else if(which == 1) {
                            photoHelper.launchPhotoIntent(PhotoHelper.PICK_FROM_FILE);
                        } else if(which == 2) {
                            context.openFacebookPhotoSelector(MyProfileActivity.FB_PHOTO_CHOICE_PICTURE);
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Overload taking a plain Context, with only camera and gallery choices. Java picks it only
     * when the argument's static type is not MyProfileActivity.
     */
    public static void showCameraGalleryDialog(PhotoHelper photoHelper, Context context, int title){
        new MaterialDialog.Builder(context)
                .title(title)
                .items(R.array.photo_sources)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if(which == 0){//0 = take picture
                            photoHelper.launchCameraIntent(PhotoHelper.PICK_FROM_CAMERA);
                        } else if(which == 1) {//1 = choose picture from Gallery
                            photoHelper.launchPhotoIntent(PhotoHelper.PICK_FROM_FILE);
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    private void showRemoveDialog(final ProfileImage image, Context context) {
        // The last remaining photo can't be deleted, so a toast is shown instead of the
        // confirmation dialog.
        if(images.size()<=1){
            Toast.makeText(context, R.string.at_least_one_photo, Toast.LENGTH_LONG).show();
        } else {
            new MaterialDialog.Builder(context)
                    .content(R.string.are_you_sure_delete)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Confirming only queues the job. The list and the rows change when
                            // removePhoto is called.
                            launchRemoveJob(image);
                        }
                    })
                    .cancelable(true)
                    .show();
        }
    }

    private void launchRemoveJob(ProfileImage image) {
        MyApplicationContext.jobManager.addJobInBackground(new DeletePhotoJob(image));
    }

    /**
     * Queues the set-picture job behind a progress dialog. The dialog is not dismissed here.
     */
    private void launchAvatarChoiceJob(ProfileImage image) {
        act.showProgressDialog(R.string.making_avatar_choice);
        MyApplicationContext.jobManager.addJobInBackground(new SetProfilePictureJob(image));
    }

    @Override
    public int getItemViewType(int position) {
        // The -2 start value is always overwritten. For example, in edit mode with 2 photos (count
        // 5): position 0 is the header, 1 and 2 are photos, 3 and 4 are add slots. Outside edit
        // mode every non-zero position maps to the parent view type.
        int computedPos = -2;
        if (position == 0) {
            computedPos = TYPE_HEADER_AVATAR;
        } else if (!isEditPhotoMode()) {
            computedPos = TYPE_EDIT_PROFILE;
        } else {
            computedPos = position - 1;
            if (computedPos >= images.size()) {
                computedPos = TYPE_ADD_PHOTO;
            } else {
                computedPos = TYPE_REMOVE_PHOTO;
            }
        }
        return computedPos;
    }

    /**
     * Rows after the photos are add slots until the count passes five. Going from 2 to 3 photos
     * the count stays 5, so row 3 turns from an add slot into a photo and is changed in place.
     * Going from 3 to 4 photos the count grows to 6, so row 4 is inserted and the add slot shifts
     * to row 5.
     */
    public void addPhoto(ProfileImage newImage){
        images.add(newImage);
        if(images.size() <= 3){
            notifyItemChanged(images.size());//add photo option moves
        } else {
            notifyItemInserted(images.size());//simply insert it
        }
    }

    public void removePhoto(ProfileImage image){
        // Matches by id, and the first match wins. The image must be in the list: if no id
        // matches, pos stays -22 and images.remove throws.
        int pos = -22;
        for(int i =0 ; i<images.size(); i++){
            if (images.get(i).id == image.id)
            {
                pos = i;
                break;
            }
        }
        Log.i(TAG, "REMOVING IMAGE id#"+image.id + " | " + (pos+1) + " of "+images.size());
        images.remove(pos);
        // The removed photo's row is its index plus one.
        notifyItemRemoved(pos+1);
        // With two or fewer photos left the count stays at five, so an add slot fills the last row.
        if(images.size() <= 2){
            notifyItemInserted(4);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only photo rows need binding. Header, parent and add rows keep the setup they got in
        // onCreateViewHolder.
        int viewType = getItemViewType(position);

        if (viewType == TYPE_REMOVE_PHOTO) {
            ViewHolder vh = (ViewHolder)holder;
            int computedPos = position - 1;
            ProfileImage image = images.get(computedPos);

            Picasso.with(vh.ivEditImagePreview.getContext()).load(image.url).fit().centerCrop().into(vh.ivEditImagePreview);
            // The tag is how the click listener finds this row's image after the holder is
            // recycled.
            vh.ivIconOverlay.setTag(image);

            // Avatar mode clears the overlay so the photo shows plainly. Otherwise the dark
            // overlay and remove icon are set again, because a recycled holder may carry either
            // state.
            if(isChooseAvatarMode()){
                vh.ivIconOverlay.setBackgroundDrawable(null);
                vh.ivIconOverlay.setImageDrawable(null);
            }else {
                vh.ivIconOverlay.setBackgroundResource(R.color.dark_gray_50);
                vh.ivIconOverlay.setImageResource(R.drawable.ic_edit_gallery_remove);
            }
        }
    }

    @Override
    public long getItemId(int position){
        // Photo rows report their image id, add slots report -1, and every other row reports -2.
        if(isEditPhotoMode()){
            int viewType = getItemViewType(position);
            if(viewType == TYPE_ADD_PHOTO){
                return -1;
            } else {
                if(viewType == TYPE_REMOVE_PHOTO) {
                    // adapter positions are offset by the header row
                    return images.get(position - 1).id;
                }
            }
        }
        return -2;
    }

    @Override
    public int getItemCount() {
        // Avatar mode counts the header plus each photo, with no add slots. Edit mode keeps five
        // rows or more: the header, the photos, then at least one add slot. For example, 4 photos
        // give 6 rows, and 1 photo gives 5 rows with 3 add slots.
        if(isChooseAvatarMode()){
            return images.size() + 1; // Number of offsets
        } else if (isEditPhotoMode()) {
            if(images == null)
                return 5;
            else
                return Math.max(images.size() + 2, 5);// modified images + number of offsets
        }
        return 2;
    }

    public int getImagesCount() {
        if(images!=null)
            return images.size();
        return 0;
    }

    public ArrayList<ProfileImage> getImages() {
        return images;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log.i(TAG, "onItemMove is " + fromPosition + " -> " + toPosition);
        // Only targets among the photo rows (1 to size) are accepted. Returning false for the
        // header or an add slot leaves the item where it is. Positions drop by one to list
        // indexes, then adjacent swaps carry the item along: moving row 1 to row 3 over [a,b,c,d]
        // swaps 0-1 and then 1-2, giving [b,c,a,d].
        if (toPosition < images.size()+1 && toPosition!=0) {
            fromPosition--;
            toPosition--;
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(images, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(images, i, i - 1);
                }
            }
            // Converted back to row positions for the notification.
            notifyItemMoved(fromPosition + 1, toPosition + 1);
            return true;
        }
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        //currently unused
    }

    /**
     * A mode change alters the row count and every row's type, so the whole list is rebound.
     */
    public void setEditPhotoMode(boolean editPhotoMode) {
        this.editPhotoMode = editPhotoMode;
        notifyDataSetChanged();
    }

    public void toggleEditPhotoMode(){
        setEditPhotoMode( !isEditPhotoMode() );
    }

    public boolean isEditPhotoMode() {
        return editPhotoMode;
    }

    public boolean isChooseAvatarMode(){
        return chooseProfilePicMode;
    }

    public void setChooseAvatarMode(boolean chooseAvatarMode){
        chooseProfilePicMode = chooseAvatarMode;
        notifyDataSetChanged();
    }

    protected static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        /**
         * The preview shows the photo. The overlay on top carries the icon, the tag, and the click
         * and drag listeners.
         */
        private ImageView ivEditImagePreview;
        private ImageView ivIconOverlay;

        public ViewHolder(View itemView) {
            super(itemView);
            ivEditImagePreview = (ImageView)itemView.findViewById(R.id.ivEditImagePreview);
            ivIconOverlay = (ImageView)itemView.findViewById(R.id.ivIconOverlay);
        }

        @Override
        public void onItemSelected() {
            // Shows a lighter overlay while the row is held for dragging; onItemClear restores the
            // dark one.
            ivIconOverlay.setBackgroundResource(R.color.light_gray_50);
        }

        @Override
        public void onItemClear() {
            ivIconOverlay.setBackgroundResource(R.color.dark_gray_50);
        }
    }

    /**
     * Holds one photo row's data. id is what removePhoto matches on and what getItemId returns,
     * and serverID comes from the Photo id.
     */
    public static class ProfileImage {
        public long id;
        public String url;
        public String href;
        /**
         * This is used for Server communication.
         */
        public String serverID;

        public ProfileImage(long id, String serverID, String image, String href){
            this.id = id;
            this.url = image;
            this.href = href;
            this.serverID = serverID;
        }

        /**
         * id keeps its default 0 here, so every image built this way shares id 0 for removePhoto
         * matching and getItemId.
         */
        public ProfileImage(Photo ePic) {
            this.url = ePic.getUri();
            this.href = ePic.getHref();
            this.serverID = ePic.getId();
        }
    }
}
