/*
 * Lists the files in the directory from Utils.getFilesDir(), showing for each an icon chosen by
 * extension, its modification time in the Persian calendar, a delete button that asks for
 * confirmation, and a tap action that opens the file in another app. onCreateView inflates the
 * layout, calls loadFiles and then draws the notes for the "FILES" key. loadFiles builds a new
 * adapter from a fresh directory listing on every call, including after a delete. If the listing
 * returns null, the list is hidden and a warning row asks for storage permission instead. The host
 * receives URIs only if it implements the listener interface.
 */
package ir.selnerio.golestanapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;

import ir.selnerio.golestanapp.utils.Utils;

import java.io.File;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class FilesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public FilesFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings are passed through the arguments Bundle rather than constructor parameters,
     * so they are still there when the system recreates the fragment through the empty
     * constructor.
     */
    public static FilesFragment newInstance(String param1, String param2) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads back the arguments stored by newInstance when they exist, then logs a page_view event
     * whose item_name is "Files".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Bundle params = new Bundle();
        params.putString("item_name", "Files");
        Utils.logFirebaseEvent(getActivity(),"page_view", params);
    }



    /**
     * root must be the inflated fragment_files layout, because the list, the warning row and the
     * recursive call after a delete all look views up through it.
     */
    private void loadFiles(final View root){
        final ListView lst_files = (ListView) root.findViewById(R.id.lst_files);
        // File.listFiles returns null when the path is not a readable directory, and an empty
        // array when the directory has no entries; the two cases take different branches below.
        File[] filesDirs = Utils.getFilesDir().listFiles();

        if(filesDirs != null) {

            // a single null entry shows the "no files" placeholder
            if (filesDirs.length == 0) {
                filesDirs = new File[]{null};
            }

            // The array holds either non-null files only or a single null, so rows never mix the
            // two layouts and a recycled view always matches the item it is given.
            ArrayAdapter<File> adapter = new ArrayAdapter<File>(root.getContext(), R.layout.files_list_item, filesDirs) {
                public View getView(int position, View view, ViewGroup parent) {
                    final File item = getItem(position);
                    // A recycled view is reused as it is; only a new row chooses between the file
                    // layout and the placeholder layout.
                    if (view == null) {
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        view = item != null ? inflater.inflate(R.layout.files_list_item, null) : inflater.inflate(R.layout.text_list_item_holder, null);

                    }

                    if (item == null) {
                        ((TextView) view.findViewById(R.id.inf_layout_text)).setText("فایلی یافت نشد...");
                    } else {

                            ImageView img_file_icon = (ImageView) view.findViewById(R.id.file_icon);
                            TextView txt_file_name = (TextView) view.findViewById(R.id.file_name);
                            TextView txt_file_date = (TextView) view.findViewById(R.id.file_date);
                            ImageView img_delete_file = (ImageView) view.findViewById(R.id.btn_delete);

                            String name = item.getName();
                            String ext = "";

                            // The extension keeps its dot and is lowercased, so "Report.PDF" gives
                            // ".pdf" and the PDF icon, and a name with no dot leaves ext empty and
                            // falls through to the generic icon.
                            if (name.lastIndexOf(".") >= 0)
                                ext = name.substring(name.lastIndexOf(".")).toLowerCase();

                            if (ext.equals(".pdf"))
                                img_file_icon.setImageResource(R.drawable.ic_pdf);
                            else if (ext.equals(".zip"))
                                img_file_icon.setImageResource(R.drawable.ic_zip);
                            else
                                img_file_icon.setImageResource(R.drawable.ic_other);

                            txt_file_name.setText(item.getName());

                            Uri current_file_uri = Uri.fromFile(item);

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                current_file_uri = FileProvider.getUriForFile(view.getContext(), "ir.selnerio.golestanapp.provider", item);
                            }

                            // lastModified is in milliseconds since the epoch; PersianDate
                            // converts it and the pattern prints
                            // year/month/day-hour:minute:second.
                            PersianDate show_date = new PersianDate(item.lastModified());
                            PersianDateFormat pdFormat = new PersianDateFormat("Y/m/d-H:i:s");
                            txt_file_date.setText(pdFormat.format(show_date));

                            img_delete_file.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    new AlertDialog.Builder(v.getContext())
                                            .setTitle("حذف فایل")
                                            .setMessage(String.format("آیا از حذف فایل %s اطمینان دارید؟", item.getName()))
                                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Success calls loadFiles again, which lists the
                                                    // directory anew and replaces the adapter, so the
                                                    // deleted row disappears; on failure the list is
                                                    // left unchanged.
                                                    if (item.delete()) {
                                                        Toast.makeText(v.getContext(), "ورود به گلستان:\nفایل با موفقیت حذف شد", Toast.LENGTH_SHORT).show();
                                                        loadFiles(root);
                                                    } else
                                                        Toast.makeText(v.getContext(), "ورود به گلستان:\nخطا در حذف فایل", Toast.LENGTH_SHORT).show();

                                                }})
                                            .setNegativeButton("خیر", null).show();
                                }
                            });

                        // The open action is attached only when the row's root view is a
                        // SwipeLayout, and to its surface view, which is the part that stays
                        // visible.
                        if(view instanceof SwipeLayout){
                            // A final copy is needed because the anonymous listener can only
                            // capture effectively final locals, and current_file_uri may be
                            // reassigned above.
                            final Uri current_file_uri2 = current_file_uri;
                            ((SwipeLayout)view).getSurfaceView().setOnClickListener(new View.OnClickListener(){
                                public void onClick(View v) {
                                    // The extension here has no dot: "Report.PDF" gives "pdf",
                                    // while a name without a dot makes lastIndexOf return -1, so
                                    // the whole lowercased name is looked up.
                                    Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                                    // The MIME type is derived from the name's lowercased extension
                                    // and is null when MimeTypeMap does not know it.
                                    String extension = item.getName().substring(item.getName().lastIndexOf(".") + 1).toLowerCase();
                                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    fileIntent.setDataAndType(current_file_uri2, mime);
                                    // This flag lets the app that receives the intent read the
                                    // content URI from the FileProvider; setFlags replaces any
                                    // flags already on the intent.
                                    fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    // The chooser lets the user pick the viewer app.
                                    startActivity(Intent.createChooser(fileIntent, "Open file"));
                                }
                            });
                        }
                    }
                    return view;
                }
            };

            lst_files.setAdapter(adapter);

        }else {
            // A null listing is treated as missing storage access: the list is hidden and the
            // warning row is shown in its place.
            root.findViewById(R.id.lst_files).setVisibility(View.GONE);
            root.findViewById(R.id.no_permission_warning).setVisibility(View.VISIBLE);
            root.findViewById(R.id.no_permission_warning).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click can arrive after the fragment is detached, when there is no
                    // activity to ask for the permission.
                    if (getActivity() == null)
                        return;
                    // Request code 2 identifies this request in the permission result callback;
                    // the message string explains why storage access is needed.
                    Utils.requestPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2,"دسترسی حافظه برای فعالسازی بخش فایل‌ها مورد نیاز است.");
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_files, container, false);

        // Loading files first means the list or the permission warning is already set up when the
        // view is returned.
        loadFiles(root);

        LinearLayout files_notes_holder = (LinearLayout) root.findViewById(R.id.files_notes_holder);

        Utils.drawNotes(root.getContext(), files_notes_holder, "FILES");

        return root;
    }

    /**
     * Does nothing while no listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements the interface; otherwise it
        // stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach stops callbacks to an activity that is no longer
        // attached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
