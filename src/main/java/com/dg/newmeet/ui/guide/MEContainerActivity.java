/*
 * Hosts one fragment, named in the launching Intent, inside a single activity and forwards
 * activity events to it. presentFragmentWithFlags builds the Intent through createIntent, which
 * also caches the class by name in the static fragmentClassCache. onCreate looks the name up
 * there, falls back to the class loader, instantiates the fragment, applies window flags from its
 * arguments, then adds it with showFragment. When the fragment extends ContainerBaseFragment it is
 * kept in baseFragment, which then takes over finish, back press, activity results and lifecycle
 * callbacks. finishActivity is the call that actually closes the activity.
 */
package com.dg.newmeet.ui.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.ui.ContainerBaseFragment;
import com.dg.newmeet.utils.ActivityAnimator;
import com.dg.newmeet.utils.Logger;
import com.videochat.livechat.wemeet.R;

import java.util.HashMap;

public class MEContainerActivity extends AppCompatActivity
{
    public static final String TAG = MEContainerActivity.class.getSimpleName();
    /**
     * Shared by all instances, so entries written by createIntent let onCreate skip class loading
     * for the same name.
     */
    static final HashMap<String, Class<?>> fragmentClassCache = new HashMap();
    FrameLayout rootContainer = null;
    Fragment currentFragment = null;
    /**
     * Set together with currentFragment in showFragment and cleared in onDestroy; it stays null
     * when the hosted fragment is not a ContainerBaseFragment.
     */
    ContainerBaseFragment baseFragment = null;

    public MEContainerActivity()
    {
    }

    public static Intent createIntent(Context context, Class<?> fragmentClass, Bundle extra, int presentType)
    {
        // Returns null for a null class or for one that is not a Fragment subclass.
        if (fragmentClass == null || !Fragment.class.isAssignableFrom(fragmentClass))
            return null;
        // Without a caller context the application context is used, and starting an activity from
        // a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        boolean needNewTask = context == null;
        if (needNewTask)
            context = MeetApp.getAppContext();
        Intent intent = new Intent(context, MEContainerActivity.class);
        if (needNewTask)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage limits resolution of the Intent to components of this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("fragment_name", fragmentClass.getName());
        if (extra != null)
            intent.putExtra("fragment_args", extra);
        fragmentClassCache.put(fragmentClass.getName(), fragmentClass);
        return intent;
    }

    /**
     * Returns null, after printing the stack trace, when the loader or name is missing or the
     * class cannot be found.
     */
    public static Class<?> loadFragmentClass(ClassLoader loader, String name)
    {
        if (loader != null && !TextUtils.isEmpty(name))
        {
            try
            {
                return loader.loadClass(name);
            }
            catch (ClassNotFoundException ex)
            {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only types 1 to 4 play anything (1 up, 2 fade, 3 down, 4 plain); any other value, such as the -1 from presentFragment, keeps
     * the default transition. Errors are caught and logged, so a failed animation does not turn an
     * already started activity into a failure.
     */
    private static void playPresentAnimation(Activity activity, int presentType)
    {
        try
        {
            switch (presentType)
            {
                case 1:
                    ActivityAnimator.pageStartUp(activity);
                    break;
                case 2:
                    ActivityAnimator.pageStartFade(activity);
                    break;
                case 3:
                    ActivityAnimator.pageStartDown(activity);
                    break;
                case 4:
                    ActivityAnimator.pageStart(activity);
                    break;
            }
        }
        catch (Throwable tr)
        {
            Logger.logException(TAG, "Present anim error.", tr);
        }
    }

    public static boolean presentFragment(Activity from, Class<?> fragmentClass, Bundle extra)
    {
        return presentFragmentWithFlags(from, fragmentClass, extra, -1);
    }

    public static boolean presentFragmentWithFlags(Activity from, Class<?> fragmentClass, Bundle extra, int presentType)
    {
        // createIntent receives the original from, not context, so a null caller also gets the
        // new-task flag.
        Context context = from;
        if (from == null)
            context = MeetApp.getAppContext();
        Intent intent = createIntent(from, fragmentClass, extra, presentType);
        try
        {
            Logger.debug(TAG, "start activity: " + intent + " by " + context);
            context.startActivity(intent);
            // The animation runs after startActivity so it applies to this transition; if
            // startActivity throws, the animation is skipped and the method returns false.
            playPresentAnimation(from, presentType);
            return true;
        }
        catch (Exception ex)
        {
            Logger.infoWithThrowable(TAG, "failed to present activity with " + fragmentClass, ex);
        }
        return false;
    }

    private void hideSystemUi() {
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void callSuperOnBackPressed()
    {
        try
        {
            super.onBackPressed();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * attachContainer is called before the transaction is committed, so the fragment is handed
     * this activity before its view is built.
     */
    void showFragment(int containerViewId, Fragment fragment)
    {
        currentFragment = fragment;
        baseFragment = (fragment instanceof ContainerBaseFragment) ? ((ContainerBaseFragment) fragment) : null;
        if (baseFragment != null)
        {
            baseFragment.attachContainer(this);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(containerViewId, fragment);
        transaction.commit();
    }

    public void destroyView(View rootView)
    {
    }

    @Override
    public void finish()
    {
        // With a ContainerBaseFragment hosted, finish() is handed to its presentAnim instead of
        // closing. The error exits in onCreate run before showFragment, so they reach
        // finishActivity.
        if (baseFragment != null)
        {
            baseFragment.presentAnim();
        }
        else
        {
            finishActivity();
        }
    }

    public ContainerBaseFragment getBaseFragment()
    {
        return baseFragment;
    }

    public void finishActivity()
    {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (baseFragment != null)
        {
            // Only the low 16 bits of the request code are passed on, so 0x10005 arrives as 5.
            baseFragment.onActivityResult(requestCode & 0xFFFF, resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // A hosted ContainerBaseFragment receives the back press through prepareContainer and
            // the default handling is skipped; exceptions from either path are swallowed.
            if (baseFragment != null)
            {
                baseFragment.prepareContainer();
            }
            else
            {
                callSuperOnBackPressed();
            }
        }
        catch (Exception e)
        {
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        // Each early exit still calls super.onCreate before finish, as an activity must before
        // leaving onCreate.
        if (intent == null)
        {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        String fragmentName = intent.getStringExtra("fragment_name");
        Class<?> fragmentClass = fragmentClassCache.get(fragmentName);
        if (fragmentClass == null)
        {
            fragmentClass = loadFragmentClass(getClassLoader(), fragmentName);
            fragmentClassCache.put(fragmentName, fragmentClass);
        }
        if (fragmentClass == null)
        {
            Logger.error(TAG, "Error: fragment not found - " + fragmentName);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        Object instance = null;
        try
        {
            // newInstance needs an accessible no-argument constructor. Any failure is printed and
            // leaves instance null, which the next check turns into finish.
            instance = fragmentClass.newInstance();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (!(instance instanceof Fragment))
        {
            Logger.error(TAG, "Error: " + fragmentName + " is not a fragment");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        Fragment fragment = (Fragment) instance;

        Bundle args = null;
        Bundle data = intent.getExtras();
        if (data != null && data.containsKey("fragment_args"))
        {
            args = data.getParcelable("fragment_args");
        }
        // present_flags is a bit set read from the fragment arguments, and it defaults to 2 (no
        // title only) when absent. Bit 1 gives full screen, 2 no title and 8 a transparent
        // background, so 9 means full screen with a transparent background and no title request.
        int presentFlags = 2;
        if (args != null)
        {
            fragment.setArguments(args);
            presentFlags = args.getInt("present_flags", 2);
        }

        boolean noTitle = (presentFlags & 2) == 2;
        boolean fullScreen = (presentFlags & 1) == 1;
        boolean statusTransparent = (presentFlags & 4) == 4;
        boolean transparentBackground = (presentFlags & 8) == 8;
        boolean lightStatusBar = (presentFlags & 16) == 16;
        Logger.error(TAG, "present flags: noTitle=" + noTitle + ", fullScreen=" + fullScreen + " - " + presentFlags);
        if (fullScreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideSystemUi();
        }
        // requestFeature and these window flags are applied before super.onCreate and
        // setContentView, because a window feature cannot be requested once content has been
        // added.
        if (noTitle)
        {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Window window = getWindow();
                // On Lollipop and later the layout extends under the status bar, which the window
                // itself draws transparent.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            }
        }
        if (transparentBackground)
        {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_container);
        // In full screen the root stops fitting system windows, so its content is not padded for
        // the hidden bars.
        if (fullScreen)
        {
            findViewById(R.id.rootContainer).setFitsSystemWindows(false);
        }
        rootContainer = findViewById(R.id.rootContainer);
        if (transparentBackground)
        {
            rootContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        showFragment(R.id.rootContainer, fragment);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        View rootView = null;
        try
        {
            // findViewById after super.onDestroy is wrapped in try, so a failure there does not
            // stop the references below from being cleared.
            rootView = findViewById(android.R.id.content);
            destroyView(rootView);
        }
        catch (Exception e)
        {
        }
        // super.onDestroy() has already destroyed the hosted fragment through the fragment
        // manager, so only the references are dropped here.
        if (currentFragment != null)
        {
            currentFragment = null;
        }
        if (baseFragment != null)
        {
            baseFragment = null;
        }
        rootContainer = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The lifecycle hooks map to base fragment methods as written: onStart to onReady,
        // onResume to onResumeFragment, onPause to onFirstShow and onStop to onInit, each after
        // the matching super call.
        if (baseFragment != null)
        {
            baseFragment.onFirstShow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The activity's own handling runs first, then the hosted base fragment gets the same
        // result.
        if (baseFragment != null)
        {
            baseFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (baseFragment != null)
        {
            baseFragment.onResumeFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (baseFragment != null)
        {
            baseFragment.onReady();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (baseFragment != null)
        {
            baseFragment.onInit();
        }
    }
}
