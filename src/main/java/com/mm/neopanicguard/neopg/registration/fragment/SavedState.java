package com.mm.neopanicguard.neopg.registration.fragment;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

/**
 * The saved state of a RegistryField: its own super state, and its children's states kept apart
 * from the window's, because every RegistryField has children with the same ids.
 */
class SavedState extends View.BaseSavedState {

    final Parcelable superState;
    SparseArray<Object> childrenStates;

    SavedState(Parcelable superState) {
        super(superState);
        this.superState = superState;
    }

    private SavedState(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        superState = getSuperState();
        childrenStates = in.readSparseArray(classLoader);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeSparseArray(childrenStates);
    }

    public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel source, ClassLoader loader) {
            return new SavedState(source, loader);
        }

        @Override
        public SavedState createFromParcel(Parcel source) {
            return new SavedState(source, null);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
