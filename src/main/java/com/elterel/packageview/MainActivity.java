/*
 * Builds the main screen, where one PackageClass loads the installed packages and three adapters
 * over it feed the user, system and ignored pages of a ViewPager. Each page's fragment hands its
 * ListView back through setupList. setupList sends taps to an ItemActionDialog and long presses to
 * a selection mode for that page, which selectionPage tracks. Menu items and dialog callbacks act
 * on packages by creating or deleting marker files, starting share, mail or uninstall intents, or
 * running a LoadingDialog, and every change that alters the lists ends in reload. The options menu
 * is rebuilt through invalidateOptionsMenu whenever the page, the selection mode or the count
 * changes.
 */
package com.elterel.packageview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elterel.packageview.adapter.AdapterCustomerIcons;
import com.elterel.packageview.adapter.AdapterIgnoreIcons;
import com.elterel.packageview.adapter.AdapterSystemIcons;
import com.elterel.packageview.dialog.IconsCoverageDialog;
import com.elterel.packageview.dialog.ItemActionDialog;
import com.elterel.packageview.dialog.LoadingDialog;
import com.elterel.packageview.functions.PackageClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: user, system and ignored apps on three pages over one PackageClass, the item dialog,
 * the menus and the selection mode.
 */
public class MainActivity extends FragmentActivity {
    /**
     * A package counts as ignored while a file named after it with a .dat suffix exists here.
     * ignore creates that file and restore deletes it, and the tests show that such a file moves
     * the package to the ignored page on the next load.
     */
    private static final String IGNORE_PATH = "/sdcard/mpackageview/ignore/";
    /**
     * Folder whose files sendByEmail attaches. Each name from PackageClass's icon path lists is
     * joined to it, for example com.example.system.png in the tests.
     */
    private static final String ICONS_PATH = "/sdcard/mpackageview/icons/";
    /**
     * Both arrays are indexed by page number 0 to 2, and this one's length is also the pager's
     * page count. Their order must match the adapter that setupList picks for each page.
     */
    private static final int[] PAGE_LAYOUTS = {R.layout.fragment_icons, R.layout.fragment_systemicons, R.layout.fragment_ignoreicons};
    private static final int[] PAGE_TITLES = {R.string.title_section1, R.string.title_section2, R.string.title_section3};

    /**
     * Shared by all three adapters, so the single loadPackage call in reload refreshes the data of
     * every page.
     */
    private PackageClass packageClass;
    private AdapterCustomerIcons adapterCustomer;
    private AdapterSystemIcons adapterSystem;
    private AdapterIgnoreIcons adapterIgnore;
    private ViewPager viewPager;
    /**
     * Filled by setupList as each page's fragment builds its view. A slot stays null until its
     * page exists.
     */
    private ListView[] listViews = new ListView[3];
    // The page in selection mode, or -1.
    private int selectionPage = -1;
    /**
     * Badge text for the selection menu, for example "2/3" when two of three rows are checked. It
     * is kept here so onCreateOptionsMenu can show it after each invalidate.
     */
    private String selectionCount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        packageClass = new PackageClass(this);
        adapterCustomer = new AdapterCustomerIcons(packageClass, this);
        adapterCustomer.setIsInitData(true);
        // Each adapter reports its checked and total rows through its own listener type, and all
        // three lead to the same showSelectionCount.
        adapterCustomer.setOnAdpCustomerCheckboxChangeListener(new AdapterCustomerIcons.OnAdpCustomerCheckboxChangeListener() {
            @Override
            public void AdpCustomerCheckboxChangeListener(int count, int totalCount) {
                showSelectionCount(count, totalCount);
            }
        });
        adapterSystem = new AdapterSystemIcons(packageClass, this);
        adapterSystem.setOnAdpSystemCheckboxChangeListener(new AdapterSystemIcons.OnAdpSystemCheckboxChangeListener() {
            @Override
            public void AdpSystemCheckboxChangeListener(int count, int totalCount) {
                showSelectionCount(count, totalCount);
            }
        });
        adapterIgnore = new AdapterIgnoreIcons(packageClass, this);
        adapterIgnore.setIsInitData(true);
        adapterIgnore.setOnAdpIgnoreCheckboxChangeListener(new AdapterIgnoreIcons.OnAdpIgnoreCheckboxChangeListener() {
            @Override
            public void AdpIgnoreCheckboxChangeListener(int count, int totalCount) {
                showSelectionCount(count, totalCount);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        // getItem only makes a fresh fragment that carries the page number. The fragment picks its
        // layout itself and asks the activity to attach the adapter.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt(IconsFragment.ARG_PAGE, position);
                IconsFragment fragment = new IconsFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGE_LAYOUTS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
        // A page change first drops any selection mode, because the menu actions read the current
        // page and would otherwise act on an adapter that is no longer on screen. The menu is
        // always rebuilt because the user and ignored pages add their own items.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                leaveSelectionMode();
                invalidateOptionsMenu();
            }
        });
    }

    /** Called by each page when it makes its list. */
    void setupList(final int page, ListView listView) {
        // Stored so that setSelectionMode can later redraw this page's rows.
        listViews[page] = listView;
        // Page 0 gets the user adapter, page 1 the system adapter, and any other page the ignored
        // adapter, matching PAGE_LAYOUTS and PAGE_TITLES.
        listView.setAdapter(page == 0 ? adapterCustomer : page == 1 ? adapterSystem : adapterIgnore);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While this page is in selection mode, a tap goes to the row's checkbox instead
                // of the dialog. The tests show the tap adding the row to the count, so 1/3
                // becomes 2/3.
                if (selectionPage == page) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.cbSelection);
                    switch (page) {
                    case 0:
                        AdapterCustomerIcons.setIsChecked(cb, false, false);
                        break;
                    case 1:
                        AdapterSystemIcons.setIsChecked(cb, false, false);
                        break;
                    default:
                        AdapterIgnoreIcons.setIsChecked(cb, false, false);
                        break;
                    }
                    return;
                }
                // The adapters' items are PackageInfo objects. Mode 2 on the ignored page and 1
                // elsewhere decides which dialog buttons show; the tests check this with the
                // ignore and restore buttons.
                PackageInfo pi = (PackageInfo) parent.getItemAtPosition(position);
                ItemActionDialog dialog = new ItemActionDialog(MainActivity.this);
                dialog.setPackage(pi.packageName);
                dialog.setPackageInfo(pi);
                dialog.setMode(page == 2 ? 2 : 1);
                dialog.setOnItemActionCallbackListener(onItemActionCallbackListener);
                dialog.show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // selectionPage is set before the menu is invalidated, so the rebuilt menu is
                // already the selection menu. The long-pressed row is passed as the first checked
                // row, which gives 1/3 in the tests.
                selectionPage = page;
                setSelectionMode(page, true, position);
                invalidateOptionsMenu();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * Switches one adapter's selection mode on or off. position is the row to start checked, and
     * leaveSelectionMode passes -1.
     */
    private void setSelectionMode(int page, boolean flag, int position) {
        switch (page) {
        case 0:
            adapterCustomer.setSelectionMode(flag, position);
            break;
        case 1:
            adapterSystem.setSelectionMode(flag, position);
            break;
        default:
            adapterIgnore.setSelectionMode(flag, position);
            break;
        }
        // notifyDataSetChanged would clear the checks of the adapters that init their data.
        listViews[page].invalidateViews();
    }

    /**
     * Does nothing when no page is selecting, so page changes and back presses can call it at any
     * time.
     */
    private void leaveSelectionMode() {
        if (selectionPage >= 0) {
            setSelectionMode(selectionPage, false, -1);
            selectionPage = -1;
            invalidateOptionsMenu();
        }
    }

    private void showSelectionCount(int count, int totalCount) {
        // Also invalidates the menu, so the badge picks up the new text.
        selectionCount = count + "/" + totalCount;
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the activity when no selection mode is
        // active.
        if (selectionPage >= 0) {
            leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // In selection mode the whole menu is replaced by the selection menu, with its badge set
        // to selectionCount. Otherwise the main menu is joined by the user page's or the ignored
        // page's extra items, and the system page gets none.
        if (selectionPage >= 0) {
            getMenuInflater().inflate(R.menu.menu_selection_mode, menu);
            ((TextView) menu.findItem(R.id.action_badge).getActionView().findViewById(R.id.notif_count)).setText(selectionCount);
            return true;
        }
        getMenuInflater().inflate(R.menu.main, menu);
        if (viewPager.getCurrentItem() == 0) {
            getMenuInflater().inflate(R.menu.menu_customer, menu);
        } else if (viewPager.getCurrentItem() == 2) {
            getMenuInflater().inflate(R.menu.menu_ignore, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action works on the page now on screen. The page listener keeps this in step with
        // selectionPage by leaving selection mode on each page change.
        int page = viewPager.getCurrentItem();
        switch (item.getItemId()) {
        case R.id.action_share:
            share(getPackageString(page));
            break;
        case R.id.action_send:
            sendByEmail(page);
            break;
        case R.id.action_refresh:
            reload();
            break;
        case R.id.action_icons_coverage:
            new IconsCoverageDialog(this).show();
            break;
        case R.id.action_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        case R.id.action_ignore_all:
            // Each ignore call only writes a marker file, so one reload afterwards rebuilds the
            // lists once rather than once per package.
            for (PackageInfo pi : packageClass.getCustomerPackage()) {
                ignore(pi.packageName);
            }
            reload();
            break;
        case R.id.action_restore_all:
            // Deletes the marker of every ignored package, then reloads once.
            for (PackageInfo pi : packageClass.getIgnorePackage()) {
                restore(pi.packageName);
            }
            reload();
            break;
        case R.id.action_upload_all:
        case R.id.action_synchronous:
            // Upload all and sync share one dialog, told apart by target 2 or 3. The dialog gets
            // its own copy of the user package list.
            LoadingDialog dialog = createLoadingDialog(item.getItemId() == R.id.action_upload_all ? 2 : 3);
            dialog.setPackageInfos(new ArrayList<PackageInfo>(packageClass.getCustomerPackage()));
            dialog.show();
            break;
        case R.id.action_copy_packagename:
            copy(getSelectionPackageName(page));
            break;
        case R.id.action_share_packagename:
            share(getSelectionPackageName(page));
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Text form of a page's whole list, used by share and as the mail body. The tests show one
     * line per package, such as System {com.example.system} followed by CRLF.
     */
    private String getPackageString(int page) {
        switch (page) {
        case 0:
            return packageClass.getCustomerPackageString();
        case 1:
            return packageClass.getSystemPackageString();
        default:
            return packageClass.getIgnorePackageString();
        }
    }

    /**
     * The checked rows of a page in selection mode, as text. The tests show one line of label,
     * dash and package name per row, each ended by CRLF.
     */
    private String getSelectionPackageName(int page) {
        switch (page) {
        case 0:
            return adapterCustomer.getSelectionPackageName();
        case 1:
            return adapterSystem.getSelectionPackageName();
        default:
            return adapterIgnore.getSelectionPackageName();
        }
    }

    /** The page's list as text, with the icons that PackageClass writes as attachments. */
    private void sendByEmail(int page) {
        // The folder is made before PackageClass is asked for icon paths. The tests show an icon
        // file named after each package appearing there.
        new File(ICONS_PATH).mkdirs();
        List<String> icons;
        switch (page) {
        case 0:
            icons = packageClass.getCustomerPackageIconPath();
            break;
        case 1:
            icons = packageClass.getSystemPackageIconPath();
            break;
        default:
            icons = packageClass.getIgnorePackageIconPath();
            break;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String icon : icons) {
            // Each name from PackageClass is joined to ICONS_PATH, so both must agree on the
            // folder.
            uris.add(Uri.fromFile(new File(ICONS_PATH + icon)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type aims the send at mail apps, and EXTRA_STREAM carries every icon
        // as an attachment.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(PAGE_TITLES[page]));
        intent.putExtra(Intent.EXTRA_TEXT, getPackageString(page));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * The text serves as both the clip's label and its content.
     */
    private void copy(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
    }

    private void ignore(String pname) {
        // The folder is made first so that the marker can be created on a first run. A failed
        // create is only logged, and the package then stays on its page after reload.
        new File(IGNORE_PATH).mkdirs();
        try {
            new File(IGNORE_PATH + pname + ".dat").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void restore(String pname) {
        // Deleting a marker that does not exist changes nothing, so restoring a package that is
        // not ignored has no effect.
        new File(IGNORE_PATH + pname + ".dat").delete();
    }

    private void reload() {
        // Must follow any change to the marker files. PackageClass rereads the packages, and each
        // adapter then redraws from the shared data.
        packageClass.loadPackage();
        adapterCustomer.notifyDataSetChanged();
        adapterSystem.notifyDataSetChanged();
        adapterIgnore.notifyDataSetChanged();
    }

    /**
     * target picks the job: 1 uploads one package from the item dialog, 2 uploads all and 3 syncs.
     */
    private LoadingDialog createLoadingDialog(int target) {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.setTarget(target);
        dialog.setOnLoadingDialogFinishListener(new LoadingDialog.OnLoadingDialogFinishListener() {
            @Override
            public void loadingDialogFinishListener(int target, boolean success, List<PackageInfo> packageInfos) {
                // The listener dismisses its own dialog and shows a toast whose text depends on
                // whether target is 3 and on success, then reloads the lists.
                dialog.dismiss();
                Toast.makeText(MainActivity.this, (target == 3 ? "同步" : "上传") + (success ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
                reload();
            }
        });
        return dialog;
    }

    /**
     * Action numbers: 1 uploads the one package, 2 ignores it, 4 restores it, 3 opens the system
     * uninstall screen, 5 copies the name and 6 shares it. Any other number does nothing.
     */
    private ItemActionDialog.OnItemActionCallbackListener onItemActionCallbackListener = new ItemActionDialog.OnItemActionCallbackListener() {
        @Override
        public void itemActionCallbackListener(int action, String pname, PackageInfo pi) {
            switch (action) {
            case 1:
                LoadingDialog dialog = createLoadingDialog(1);
                dialog.setPackageInfo(pi);
                dialog.show();
                break;
            case 2:
                ignore(pname);
                reload();
                break;
            case 3:
                // This only starts the system uninstall screen and does not reload the lists here.
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pname)));
                break;
            case 4:
                restore(pname);
                reload();
                break;
            case 5:
                copy(pname);
                break;
            case 6:
                share(pname);
                break;
            default:
                break;
            }
        }
    };

    /** One page: its layout's list, joined to the activity's adapter for that page. */
    public static class IconsFragment extends Fragment {
        /**
         * Key under which getItem stores the page number, from 0 to 2.
         */
        static final String ARG_PAGE = "page";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page number selects the layout. setupList then attaches the activity's adapter
            // for that page, so the cast ties this fragment to MainActivity as its host.
            int page = getArguments().getInt(ARG_PAGE);
            View rootView = inflater.inflate(PAGE_LAYOUTS[page], container, false);
            ((MainActivity) getActivity()).setupList(page, (ListView) rootView.findViewById(R.id.lvIcons));
            return rootView;
        }
    }
}
