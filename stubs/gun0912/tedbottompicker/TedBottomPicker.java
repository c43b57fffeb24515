// Stand-in for the TedBottomPicker library, which is not served: only the members this app calls.
// A dialog listing the image files under the external Pictures and DCIM folders by name.
package gun0912.tedbottompicker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TedBottomPicker extends DialogFragment {
    private OnImageSelectedListener listener;

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "TedBottomPicker");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the library, which shows its pictures from the MediaStore in a bottom sheet grid,
        // this stub walks the external Pictures and DCIM folders itself and lists image files by
        // name only, with no camera or gallery tiles.
        final List<File> images = new ArrayList<>();
        addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), images);
        addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), images);
        List<String> names = new ArrayList<>();
        for (File image : images) {
            names.add(image.getName());
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onImageSelected(Uri.fromFile(images.get(position)));
                }
                dismiss();
            }
        });
        return list;
    }

    private static void addImages(File dir, List<File> images) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, files);
        Collections.sort(sorted);
        for (File file : sorted) {
            if (file.isDirectory()) {
                addImages(file, images);
            } else if (file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp)")) {
                images.add(file);
            }
        }
    }

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    public static class Builder {
        private OnImageSelectedListener listener;

        // The dialog takes its context from the activity it is shown in.
        public Builder(Context context) {
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public TedBottomPicker create() {
            TedBottomPicker picker = new TedBottomPicker();
            picker.listener = listener;
            return picker;
        }
    }
}
