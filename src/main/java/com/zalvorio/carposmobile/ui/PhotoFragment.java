/*
 * Holds one photo URI and its memo as a fragment page inflated from fragment_photo. A TextWatcher
 * mirrors every edit of the memo field into the memo field of the class. onSaveInstanceState
 * writes both values under "image" and "memo", and onCreateView restores them when the fragment is
 * recreated. onViewCreated then loads the image with Glide. The lifecycle overrides otherwise only
 * log the current values.
 */
package com.zalvorio.carposmobile.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zalvorio.carposmobile.R;
import com.zalvorio.carposmobile.utils.Logger;

public class PhotoFragment extends Fragment {

    Button btnDelete;

    EditText et_memo;

    ImageView iv_photo;
    ImageView iv_add_photo;

    Uri imageUri;

    /**
     * Starts empty and tracks the memo text box; getMemo returns it even after the view is
     * destroyed.
     */
    String memo = "";

    public String getMemo() {
        return memo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the saved values into locals for logging only; the fields are restored later in
        // onCreateView.
        if(savedInstanceState != null) {

            Uri imageUri = savedInstanceState.containsKey("image")
                    ? Uri.parse(savedInstanceState.getString("image", ""))
                    : null;

            String memo = savedInstanceState.containsKey("memo")
                    ? savedInstanceState.getString("memo", "")
                    : null;

            Logger.debug("ROBIN - savedInstanceState : " + imageUri + ",memo : " + memo);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Bundle로 넘겨받은 값들 처리를 한다.
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        et_memo = view.findViewById(R.id.et_memo);
        // onTextChanged runs on every edit, so memo always holds the box's current text, including
        // after the setText below.
        et_memo .addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                memo = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        iv_photo = view.findViewById(R.id.iv_photo);
        iv_add_photo = view.findViewById(R.id.iv_add_photo);

        // Saved state wins over the current field values; "image" is present only if a URI existed
        // when state was saved.
        if(savedInstanceState != null) {

            if (savedInstanceState.containsKey("image")) {
                imageUri = Uri.parse(savedInstanceState.getString("image", ""));
            }

            if (savedInstanceState.containsKey("memo")) {
                memo = savedInstanceState.getString("memo", "");
            }

            Logger.debug("ROBIN - savedInstanceState : " + imageUri + ",memo : " + getMemo());

        }

        // Putting the restored memo into the box also runs the watcher, which writes the same
        // value back to memo.
        et_memo.setText(memo);

        Logger.debug("ROBIN - " + imageUri + ",memo : " + getMemo());

        btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.debug("ROBIN - " + imageUri);

        // Runs after onCreateView, so a URI restored there is loaded here; without a URI the photo
        // view keeps its layout default.
        if(imageUri != null) {

            Glide.with(PhotoFragment.this.getContext()).load(imageUri).into(iv_photo);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.debug("ROBIN - " + imageUri + ",memo : " + getMemo());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // The image key is skipped when there is no URI, which is what the containsKey checks on
        // restore rely on.
        if (imageUri != null) {
            outState.putString("image",imageUri.toString());
        }
        // memo is always written, so an empty memo is restored as an empty string.
        outState.putString("memo",getMemo());

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug("ROBIN - " + imageUri + ",memo : " + getMemo());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.debug("ROBIN - " + imageUri + ",memo : " + getMemo());
    }
}
