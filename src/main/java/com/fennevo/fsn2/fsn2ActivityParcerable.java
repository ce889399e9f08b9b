/*
 * Parcelable holder for one int request code, so the code can travel under KEY and be rebuilt
 * through CREATOR.
 */
package com.fennevo.fsn2;

import android.os.Parcel;
import android.os.Parcelable;

class fsn2ActivityParcerable implements Parcelable {
    final static public String KEY = "fsn2ActivityParcerable";

    public int activityRequestCode_ = 0;

    public fsn2ActivityParcerable() {
        super();
    }

    public void writeToParcel(Parcel Dest, int Flags) {
        // Writes one int, and the Parcel constructor reads the fields back in this same order.
        Dest.writeInt(this.activityRequestCode_);
    }
    private fsn2ActivityParcerable(Parcel Src) {
        super();
        this.activityRequestCode_ = Src.readInt();
    }

    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<fsn2ActivityParcerable> CREATOR = new Parcelable.Creator<fsn2ActivityParcerable>() {
        public fsn2ActivityParcerable createFromParcel(Parcel Src) {return new fsn2ActivityParcerable(Src);}
        public fsn2ActivityParcerable[] newArray(int size) {
            return new fsn2ActivityParcerable[size];
        }
    };

}
