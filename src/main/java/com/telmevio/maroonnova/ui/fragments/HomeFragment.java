/*
 * Home screen with a header showing the user's avatar and name plus an offline notice, and four
 * square menu tiles: Issue, Return or Receive, the sport's default inventory module, and Roster.
 * onCreate opens the DOA database, and onCreateView binds the views, installs a layout listener
 * that keeps the tiles square, fills the tiles and fills the header. onResume recolors the header
 * whenever offline mode is on. Some tiles start an activity directly, while others pass a menu id
 * to the host through OnHomeFragmentInteractionListener, falling back to casting the activity to
 * MainMenu when no listener is set.
 */
package com.telmevio.maroonnova.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmevio.maroonnova.R;
import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.model.SportInvModule;
import com.telmevio.maroonnova.model.User;
import com.telmevio.maroonnova.network.NetworkRequest;
import com.telmevio.maroonnova.ui.activitys.IssueItemActivity;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.ui.activitys.ReturnItemActivity;
import com.telmevio.maroonnova.utils.Analytics;
import com.telmevio.maroonnova.utils.ImageHelper;
import com.telmevio.maroonnova.utils.Util;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnHomeFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HomeFragment#newInstance()} factory
 * method to create an instance of this fragment.
 */
public class HomeFragment extends Fragment {
    // header
    private View headerView;
    /**
     * Header views, looked up in onCreateView and recolored by the offline and normal mode setups.
     */
    private ImageView headerAvatarView;
    private TextView headerNameTv;
    private TextView offlineModeTv;

    // body
    private RelativeLayout topLeftLayout;
    /**
     * Tile containers; refreshButtons and the square-tile layout listener both depend on their
     * being bound first.
     */
    private RelativeLayout topRightLayout;
    private RelativeLayout bottomLeftLayout;
    private RelativeLayout bottomRightLayout;

    /**
     * Opened in onCreate and used by refreshButtons to look up the default inventory module.
     */
    private DOA db;

    private Activity mContext;

    /**
     * Set in onAttach and cleared in onDetach, which is why the click handlers check it for null.
     */
    private OnHomeFragmentInteractionListener mListener;

    public HomeFragment() {
        // Required empty public constructor
    }


    /**
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        db = new DOA(mContext);
        db.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        headerAvatarView = view.findViewById(R.id.header_user_avatar);
        headerNameTv = view.findViewById(R.id.header_user_display_name);
        headerView = view.findViewById(R.id.header);
        offlineModeTv = view.findViewById(R.id.header_offline_mode_text);

        topLeftLayout = view.findViewById(R.id.top_left_layout);
        topRightLayout = view.findViewById(R.id.top_right_layout);
        bottomLeftLayout = view.findViewById(R.id.bottom_left_layout);
        bottomRightLayout = view.findViewById(R.id.bottom_right_layout);

        // The listener stays registered, so it runs after every layout pass of this view.
        ViewTreeObserver vto = view.getViewTreeObserver();
        // keep the four menu tiles square
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewMatchHeightWidth(topLeftLayout);
                viewMatchHeightWidth(topRightLayout);
                viewMatchHeightWidth(bottomLeftLayout);
                viewMatchHeightWidth(bottomRightLayout);
            }
        });
        // Must run after the tile layouts above are assigned, because it looks up child views
        // inside them.
        refreshButtons();
        updateNavHeader();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume so the header reflects a mode change made while the fragment was
        // paused.
        if(NetworkRequest.isOfflineMode(mContext)) {
            setupUIforOfflineMode(mContext);
        }
        else {
            setupUIforNormalMode(mContext);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects a host that cannot receive menu ids.
        if (context instanceof OnHomeFragmentInteractionListener) {
            mListener = (OnHomeFragmentInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void viewMatchHeightWidth(View view) {
        // The cast requires each tile's parent to be a RelativeLayout; for example, a tile 540 px
        // wide gets a height of 540 px.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // setLayoutParams asks for another layout pass, so only when the height changes.
        if (lp.height == view.getWidth()) {
            return;
        }
        lp.height = view.getWidth();
        view.setLayoutParams(lp);
        view.postInvalidate();
    }

    private void updateNavHeader() {
        // A missing image name hides the avatar, and missing names default to empty strings passed
        // to User.formatFullName.
        SharedPreferences savePref = Util.getSavePref(mContext);
        String imageName = savePref.getString("auImageName", null);
        String firstName = savePref.getString("auFirstName", "");
        String lastName = savePref.getString("auLastName", "");

        if (TextUtils.isEmpty(imageName)) {
            headerAvatarView.setVisibility(View.GONE);
        } else {
            // Loads the saved image cropped to a circle.
            ImageHelper.loadImage(mContext, imageName).circleCrop().into(headerAvatarView);
        }
        headerNameTv.setText(User.formatFullName(firstName, lastName));
        headerNameTv.setTypeface(Util.FontManager.getTypeface(mContext, "Lato-Regular.ttf"));
    }

    /**
     * Public so it can be called again: texts, icons and click listeners are set from the current
     * account config and sport each time.
     */
    public void refreshButtons() {
        // top left button
        TextView topLeftTv = topLeftLayout.findViewById(R.id.top_left_text);
        topLeftTv.setTypeface(Util.FontManager.getTypeface(mContext, "Lato-Regular.ttf"));
        topLeftTv.setText("Issue");
        topLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline mode is checked at click time, and the analytics event is logged whether
                // or not the activity starts.
                if(NetworkRequest.isOfflineMode(mContext)) {
                    Util.showBasicMessageDialog(getActivity(), "Offline Mode", "Unable to issue/return while in offline mode.");
                }
                else {
                    Intent intent = new Intent(mContext, IssueItemActivity.class);
                    startActivity(intent);
                }
                Analytics.basicLog(Analytics.EVENT_MAIN_MENU_ISSUE);
            }
        });

        // top right button
        TextView topRightTv = topRightLayout.findViewById(R.id.top_right_text);
        topRightTv.setTypeface(Util.FontManager.getTypeface(mContext, "Lato-Regular.ttf"));
        // Accounts with the order module get Receive, routed through the host as menu id 4; others
        // get Return, which opens ReturnItemActivity directly.
        if (Util.getAccountConfig(mContext).hasOrderModule()) {
            topRightTv.setText("Receive");
        }
        else {
            topRightTv.setText("Return");
        }
        topRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again at click time, so the action follows the account config as it is
                // on click rather than when the label was set.
                if (Util.getAccountConfig(mContext).hasOrderModule()) {
                    if(mListener != null)
                        mListener.onHomeFragmentInteraction(4);
                    else
                        ((MainMenu)getActivity()).onHomeFragmentInteraction(4);
                    Analytics.basicLog(Analytics.EVENT_MAIN_MENU_RECEIVE);
                }
                else {
                    Intent intent = new Intent(mContext, ReturnItemActivity.class);
                    startActivity(intent);
                }
            }
        });

        // bottom left button
        SportInvModule defaultModule = db.getDefaultInventoryModule(Util.getCurrentSport(mContext), new SportInvModule("inv"));
        ((ImageView)bottomLeftLayout.findViewById(R.id.bottom_left_icon)).setImageResource(defaultModule.getIcon());
        // defaultModule above comes from the database for the current sport, with an "inv" module
        // as the fallback, and supplies this tile's icon and text.
        TextView bottomLeftTv = bottomLeftLayout.findViewById(R.id.bottom_left_text);
        bottomLeftTv.setTypeface(Util.FontManager.getTypeface(mContext, "Lato-Regular.ttf"));
        bottomLeftTv.setText(defaultModule.getDisplayName());
        bottomLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu id 3 opens the inventory module through the host.
                if (mListener != null)
                    mListener.onHomeFragmentInteraction(3);
                else
                    ((MainMenu)getActivity()).onHomeFragmentInteraction(3);

                Analytics.basicLog(Analytics.EVENT_MAIN_MENU_INVENTORY);
            }
        });

        // bottom right button
        TextView bottomRightTv = bottomRightLayout.findViewById(R.id.bottom_right_text);
        bottomRightTv.setTypeface(Util.FontManager.getTypeface(mContext, "Lato-Regular.ttf"));
        bottomRightTv.setText("Roster");
        bottomRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu id 2 opens the roster through the host.
                if (mListener != null)
                    mListener.onHomeFragmentInteraction(2);
                else
                    ((MainMenu)getActivity()).onHomeFragmentInteraction(2);
                Analytics.basicLog(Analytics.EVENT_MAIN_MENU_ROSTER);
            }
        });
    }

    /**
     * The null checks make this do nothing if the header views have not been bound yet.
     */
    private void setupUIforOfflineMode(Activity context) {
        if(headerView != null)
            headerView.setBackgroundColor(context.getResources().getColor(R.color.colorOfflineTitle));
        if(offlineModeTv != null)
            offlineModeTv.setVisibility(View.VISIBLE);
    }

    private void setupUIforNormalMode(Activity context) {
        if(headerView != null)
            headerView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        if(offlineModeTv != null)
            offlineModeTv.setVisibility(View.GONE);
    }

    /**
     * Ids sent here: 2 for Roster, 3 for inventory and 4 for Receive.
     */
    public interface OnHomeFragmentInteractionListener {
        void onHomeFragmentInteraction(int menuItemId);
    }
}
