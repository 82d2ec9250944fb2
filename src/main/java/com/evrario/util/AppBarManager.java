/*
 * Wraps the app bar view so screens can set titles, buttons and listeners without touching its
 * children. The constructor looks up every child view once and applies fonts. It looks up the
 * avatar header only when the bar's direct parent has the appBarParent id. The text button and the
 * image button share one slot: showing either hides the other. Both scroll listeners set the
 * single click listener of the bar itself, so the last call replaces the earlier one.
 */
package com.evrario.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.squareup.picasso.Picasso;

/**
 * Allows easier manipulation of the very common appBar at the top of the screen
 */
public class AppBarManager {

    private ViewGroup appBar = null;
    /**
     * Set only when the bar's parent has the appBarParent id. The avatar methods and getView
     * depend on it.
     */
    private ViewGroup appBarParent = null;
    private Context context;

    private TextView tvMainTitle;
    private TextView tvSubTitle;
    private TextView tvAppBarButtonText;
    private ImageView ivAppBarButtonImage;
    private Button backTextButton;
    private View backButton;
    private View headerAvatarParent;
    private ImageView ivHeaderAvatar;
    private View vwTitleParent;
    private ImageView ivTitleIcon;

    public AppBarManager(View appBar) {
        this.appBar = (ViewGroup) appBar;

        // Check if the parent view is the appBarParent
        if (((View) appBar.getParent()).getId() == R.id.appBarParent) {
            appBarParent = (ViewGroup) appBar.getParent();
        }

        context = appBar.getContext();

        // Init views
        backButton = appBar.findViewById(R.id.backButton);
        backTextButton = (Button) appBar.findViewById(R.id.backTextButton);
        tvMainTitle = (TextView) appBar.findViewById(R.id.tvMainTitle);
        tvSubTitle = (TextView) appBar.findViewById(R.id.tvSubTitle);
        tvAppBarButtonText = (TextView) appBar.findViewById(R.id.tvAppBarButtonText);
        ivAppBarButtonImage = (ImageView) appBar.findViewById(R.id.ivAppBarButtonImage);
        vwTitleParent = appBar.findViewById(R.id.vwTitleParent);
        ivTitleIcon = (ImageView) appBar.findViewById(R.id.ivTitleIcon);

        // OPTIONAL
        if (appBarParent != null) {
            headerAvatarParent = appBarParent.findViewById(R.id.headerAvatarParent);
            ivHeaderAvatar = (ImageView) headerAvatarParent.findViewById(R.id.ivHeaderAvatar);
        }

        // Set font
        FontLoader.set(context, tvMainTitle, 1);
        FontLoader.set(context, tvSubTitle, 0);
        FontLoader.set(context, tvAppBarButtonText, 0);
        FontLoader.set(context, backTextButton, 0);
    }

    /**
     * The resource overloads resolve the string and delegate to the String versions.
     */
    public void setTitle(int titleRes) {
        setTitle(context.getString(titleRes));
    }

    public void setTitle(String title) {
        tvMainTitle.setText(title);
    }

    public void setSubTitle(int subTitleRes) {
        setSubTitle(context.getString(subTitleRes));
    }

    public void setSubTitle(String subTitle) {
        tvSubTitle.setText(subTitle);
        // Setting a subtitle also makes it visible; hideSubTitle removes it from layout with GONE.
        tvSubTitle.setVisibility(View.VISIBLE);
    }

    public void hideSubTitle() {
        tvSubTitle.setVisibility(View.GONE);
    }

    public void setTextButton(int buttonTextRes, View.OnClickListener ocl) {
        // The image button is hidden first so only one action control shows in the shared slot.
        hideImageButton();

        tvAppBarButtonText.setText(buttonTextRes);
        tvAppBarButtonText.setOnClickListener(ocl);
        tvAppBarButtonText.setVisibility(View.VISIBLE);
    }

    public void hideTextButton() {
        // The listener is cleared along with hiding, so a hidden button cannot fire.
        tvAppBarButtonText.setOnClickListener(null);
        tvAppBarButtonText.setVisibility(View.GONE);
    }

    public void setImageButton(int imageButtonRes, View.OnClickListener ocl) {
        hideTextButton();

        ivAppBarButtonImage.setImageResource(imageButtonRes);
        ivAppBarButtonImage.setOnClickListener(ocl);
        // Only horizontal padding is set; vertical padding is forced to 0. setImageButtonLarge
        // differs only by using the large padding dimension.
        int normalPadding = context.getResources().getDimensionPixelSize(R.dimen.app_bar_side_padding_image);
        ivAppBarButtonImage.setPadding(normalPadding, 0, normalPadding, 0);
        ivAppBarButtonImage.setVisibility(View.VISIBLE);
    }

    public void setImageButtonLarge(int imageButtonRes, View.OnClickListener ocl) {
        hideTextButton();

        ivAppBarButtonImage.setImageResource(imageButtonRes);
        ivAppBarButtonImage.setOnClickListener(ocl);
        int largePadding = context.getResources().getDimensionPixelSize(R.dimen.app_bar_side_padding_image_large);
        ivAppBarButtonImage.setPadding(largePadding, 0, largePadding, 0);
        ivAppBarButtonImage.setVisibility(View.VISIBLE);
    }

    public void hideImageButton() {
        ivAppBarButtonImage.setOnClickListener(null);
        ivAppBarButtonImage.setVisibility(View.GONE);
    }

    public void showBackButton(View.OnClickListener ocl) {
        backButton.setOnClickListener(ocl);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * This overload uses the separate text back button. hideBackButton clears and hides only the
     * icon backButton.
     */
    public void showBackButton(int textResID, View.OnClickListener ocl) {
        backTextButton.setOnClickListener(ocl);
        backTextButton.setVisibility(View.VISIBLE);
        backTextButton.setText(textResID);
    }

    public void hideBackButton() {
        backButton.setOnClickListener(null);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Affects the avatar header (if it exists)
     * @param ocl OnClickListener for the avatar header
     * @param avatarURL avatar image URL (if empty the default avatar is shown)
     */
    public void showAvatar(View.OnClickListener ocl, String avatarURL) {
        // Does nothing when the bar has no avatar header.
        if (headerAvatarParent != null && ivHeaderAvatar != null) {
            headerAvatarParent.setOnClickListener(ocl);
            if (!TextUtils.isEmpty(avatarURL)) {
                // fit().centerCrop() scales the image to the view's bounds and crops the overflow.
                Picasso.with(ivHeaderAvatar.getContext()).load(avatarURL).fit().centerCrop().into(ivHeaderAvatar);
            }
            else {
                // An empty or null URL shows the bundled no-avatar image instead.
                ivHeaderAvatar.setImageResource(R.drawable.ic_no_avatar);
            }
            headerAvatarParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Affects the avatar header (if it exists)
     */
    public void hideAvatar() {
        if (headerAvatarParent != null) {
            headerAvatarParent.setVisibility(View.GONE);
        }
    }

    /**
     * When appBar is clicked _anywhere_ will scroll to top (null safe)
     * @param rv RecyclerView (if null nothing happens)
     */
    public void setScrollToTopClickListener(final RecyclerView rv) {
        if (rv != null) {
            // A null RecyclerView leaves any existing bar listener in place; otherwise it is
            // replaced.
            appBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rv.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * When appBar is clicked _anywhere_ will scroll to the bottom (null safe)
     * @param rv RecyclerView (if null nothing happens)
     * @param rvAdapater RecyclerView.Adapter
     */
    public void setScrollToBottomClickListener(final RecyclerView rv, final RecyclerView.Adapter rvAdapater) {
        if (rv != null) {
            appBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Scrolls toward the position equal to the adapter's item count. Any
                        // exception, including one from a null adapter, is printed and ignored.
                        rv.smoothScrollToPosition(rvAdapater.getItemCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Get parent view or the appbar itself if there is no parent
     * @return ViewGroup view
     */
    public ViewGroup getView() {
        // Callers get the parent when it was found, so hiding or moving the result affects the
        // avatar header too.
        return appBarParent != null ? appBarParent : appBar;
    }

    /**
     * Convert the title into a clickable link
     * @param ocl OnClickListener
     */
    public void setOnTitleClickListener(View.OnClickListener ocl) {
        // The icon is shown as a visual cue that the title is now clickable.
        // clearOnTitleClickListener reverses both steps.
        ivTitleIcon.setVisibility(View.VISIBLE);
        vwTitleParent.setOnClickListener(ocl);
    }

    /**
     * Remove the title's click listener and hide the title icon
     */
    public void clearOnTitleClickListener() {
        ivTitleIcon.setVisibility(View.GONE);
        vwTitleParent.setOnClickListener(null);
    }
}
