/*
 * Routes app start between an intro pager, a pay wall and the main camera screen, based on the
 * first-run flag and the stored purchase state. On the first run it clears the flag, builds the
 * intro and starts loading an interstitial ad; later runs go straight to CameraXLiveActivity when
 * purchased and to PremiumActivity otherwise. When the pay wall returns without a purchase, a
 * loaded ad is shown, and its dismissal or failure leads to the main screen, whose launch finishes
 * this activity. The interstitial is requested only from initUI, so on runs that skip the intro no
 * ad is loaded and the main screen opens directly.
 */
package handwriting.to.text.convert.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.sbp.PurchaseUtils;
import handwriting.to.text.convert.utils.PreferenceUtils;

import java.util.ArrayList;

public class IntroActivity extends AppCompatActivity {

    /**
     * Set only by initUI; onSaveInstanceState uses whether it is null to record whether the intro
     * was built.
     */
    protected ViewPager2 introPager;

    /**
     * Launcher for the pay wall; it is registered in onCreate because result launchers must be
     * registered before the activity is started.
     */
    protected ActivityResultLauncher<Intent> mStartPayWall;

    protected TabLayout sliding_tabs;

    /**
     * The loaded ad, or null while loading, after a failed load and once the ad has been shown;
     * showInter_ADMOB falls back to the main screen when it is null.
     */
    private InterstitialAd mInterstitialAd = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Setup Edge to Edge
        ViewCompat.setOnApplyWindowInsetsListener(
                this.findViewById(android.R.id.content), (v, compose) -> {
                    Insets inset = compose.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                    return compose;
                }
        );

        mStartPayWall = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // The purchase state is re-read from storage after the pay wall closes,
                        // whatever its result code.
                        if (!PurchaseUtils.isAlreadyPurchasedSP(IntroActivity.this)) {
                            // if user returns from pay wall and not purchased show interstitial AD
                            showInter_ADMOB();
                        } else {
                            // if purchased go to main screen
                            runMainActivity();
                        }
                    }
                });

        if (savedInstanceState != null) {
            // Recreated, e.g. on rotation: the intro shows again, and a pay wall already open
            // reports back through mStartPayWall, so nothing is routed a second time.
            if (savedInstanceState.getBoolean("KEY_INTRO_SHOWN")) initUI();
        } else if (PreferenceUtils.isFirstRun(this)) {
            // show the intro screen on first run
            // set the first run flag
            PreferenceUtils.setFirstRun(this, false);
            // Because the flag was cleared before this call, leaving the intro early still means
            // later starts skip it and go to the purchase check.
            initUI();
        } else {

            if (PurchaseUtils.isAlreadyPurchasedSP(this)) {
                runMainActivity();
            } else {
                runPayWallActivity();
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only when initUI has run, so a recreated activity rebuilds the intro but does not
        // repeat the routing.
        outState.putBoolean("KEY_INTRO_SHOWN", introPager != null);
    }

    /**
     * Finishing here removes this routing screen from the back stack, so Back from the camera
     * screen does not return to it.
     */
    protected void runMainActivity() {
        Intent intent = new Intent(this, CameraXLiveActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * The purchase is checked again so that a user who already owns the upgrade never sees the pay
     * wall; otherwise the result comes back through mStartPayWall.
     */
    protected void runPayWallActivity() {
        if (PurchaseUtils.isAlreadyPurchasedSP(this)) {
            runMainActivity();
        } else {
            mStartPayWall.launch(new Intent(IntroActivity.this, PremiumActivity.class));
        }
    }

    /**
     * The ad preload starts first so it can finish while the user reads; then the layout, the
     * pager and the tab indicator are set up.
     */
    protected void initUI() {

        // preload interstitial AD
        preloadInter_ADMOB();

        // set intro screen UI
        setContentView(R.layout.activity_intro);

        RelativeLayout btnNext = (RelativeLayout) findViewById(R.id.btnNext);
        TextView btnNextTitle = (TextView) findViewById(R.id.btnNextTitle);

        final TextView tvSlideTitle = (TextView) findViewById(R.id.tvSlideTitle);
        final TextView tvSlideDesc = (TextView) findViewById(R.id.tvSlideDesc);

        introPager = (ViewPager2) findViewById(R.id.introPager);
        sliding_tabs = (TabLayout) findViewById(R.id.sliding_tabs);


        FragmentManager fragmentManager = getSupportFragmentManager();
        IntroPageAdapter pagerAdapter = new IntroPageAdapter(fragmentManager, getLifecycle());

        // The pager holds a single page, the first intro image.
        pagerAdapter.addFragment(new IntroImageFragment()
                .setBgImage(R.drawable.ic_intro_page1));

        introPager.setOffscreenPageLimit(2); //how many fragments should be loaded on each side of the current selection
        introPager.setAdapter(pagerAdapter);

        // The empty tab configurator leaves each tab without text or an icon; attach links tab
        // selection and paging.
        new TabLayoutMediator(sliding_tabs, introPager, true, (tab, position) -> {

        }).attach();

        introPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Only position 0 has texts here; any other position leaves the title and
                // description unchanged.
                if (position == 0) { // first page

                    tvSlideTitle.setText(R.string.intro_page1_title);
                    tvSlideDesc.setText(R.string.intro_page1_desc);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the first page leads anywhere: purchased users go to the camera screen and
                // everyone else goes to the pay wall.
                int currentPosition = introPager.getCurrentItem();

                if (currentPosition == 0) { // first page

                    if (!PurchaseUtils.isAlreadyPurchasedSP(IntroActivity.this))
                        runPayWallActivity();
                    else
                        runMainActivity();
                }
            }
        });

    }

    /**
     * Called after the pay wall returns without a purchase; the purchase check is repeated here so
     * the ad is never shown to a purchaser.
     */
    protected void showInter_ADMOB() {

        //Show Interstitial AD if it has been loaded, otherwise go to main screen
        if (!PurchaseUtils.isAlreadyPurchasedSP(this)) {

            if (mInterstitialAd != null) {
                // if interstitial AD is available - show it
                mInterstitialAd.show(IntroActivity.this);
            } else {
                // go to main activity, interstitial AD is not available
                runMainActivity();
            }

        } else {
            // go to main activity, app is purchased
            runMainActivity();
        }
    }

    /**
     * Starts an asynchronous interstitial load with the ad unit from resources; the result arrives
     * only through the callback, so a show request made before it finishes finds null and skips
     * the ad.
     */
    protected void preloadInter_ADMOB() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.ad_inter_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                        // Dismissal and display failure both continue to the main screen, so the
                        // user is not left on this routing screen after the ad.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                runMainActivity();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                runMainActivity();
                            }

                            // An interstitial can be shown only once, so the reference is cleared
                            // as soon as it is displayed.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                mInterstitialAd = null;
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                });
    }


    /**
     * Intro View Pager Adapter
     */
    public static class IntroPageAdapter extends FragmentStateAdapter {

        /**
         * Fragment instances are kept in insertion order, and createFragment hands back the stored
         * instance for each position.
         */
        private final ArrayList<Fragment> fragmentsList;

        public IntroPageAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);

            this.fragmentsList = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return fragmentsList.size();
        }

        /**
         * Uses the default ID, which for FragmentStateAdapter is the position itself.
         */
        @Override
        public long getItemId(int position) {

            return super.getItemId(position);
        }

        @Override
        public Fragment createFragment(int position) {

            return fragmentsList.get(position);
        }

        public void addFragment(Fragment fragment) {

            this.fragmentsList.add(fragment);

        }
    }

    /**
     * Fragment for Intro
     */
    public static class IntroImageFragment extends Fragment {

        /**
         * Drawable resource ID set through setBgImage before the fragment is added to the adapter.
         */
        protected int bgImage;

        public IntroImageFragment() {

        }

        /**
         * Returns this so the setter can be chained onto the constructor call.
         */
        public IntroImageFragment setBgImage(int bgImage) {
            this.bgImage = bgImage;
            return this;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Standard view presentation
            View rootView = inflater.inflate(R.layout.intro_image_page, container, false);

            ImageView bgImage = rootView.findViewById(R.id.bgImage);

            // Shows the drawable chosen with setBgImage; the local view shadows the field name,
            // hence this.bgImage.
            bgImage.setImageResource(this.bgImage);

            return rootView;

        }

    }
}
