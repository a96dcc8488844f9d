/*
 * Photo record that Gson fills from upper-case JSON keys and that Android passes between
 * components as a Parcelable. The full image and its thumbnail arrive as strings under FIMG_DATA
 * and SIMG_DATA. A Parcel is read back by position, so writeToParcel and the Parcel constructor
 * must handle the ten fields in the same order. CREATOR is the hook Android uses to rebuild
 * instances, and the no-arg constructor gives Gson and callers an empty object to fill.
 */
package com.zalvorio.carposmobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class PhotoInfoData implements Parcelable {



    @SerializedName("IMG_CODE")
    String imgCode;
    @SerializedName("FIMG_DATA")
    String imgData;
    @SerializedName("SIMG_DATA")
    String thumbnailData;
    @SerializedName("EXT")
    String extesion;
    @SerializedName("CAR_SEQ")
    String carSeq;
    @SerializedName("CAR_NUM")
    String carNum;
    @SerializedName("MEMO")
    String memo;
    @SerializedName("MILEG")
    String mileg;
    @SerializedName("LIFT_NO")
    String liftNo;
    @SerializedName("REG_DTTM")
    String regDate;


    public void setCarNum(final String carNum) {
        this.carNum = carNum;
    }

    public void setCarSeq(final String carSeq) {
        this.carSeq = carSeq;
    }

    public void setExtesion(final String extesion) {
        this.extesion = extesion;
    }

    public void setImgCode(final String imgCode) {
        this.imgCode = imgCode;
    }

    public void setImgData(final String imgData) {
        this.imgData = imgData;
    }

    public void setLiftNo(final String liftNo) {
        this.liftNo = liftNo;
    }

    public void setMemo(final String memo) {
        this.memo = memo;
    }

    public void setMileg(final String mileg) {
        this.mileg = mileg;
    }

    public void setRegDate(final String regDate) {
        this.regDate = regDate;
    }

    public void setThumbnailData(final String thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be
     * inserted at the same position in both methods, or every later field lands in the wrong slot.
     * A null that was written comes back as null.
     */
    protected PhotoInfoData(Parcel in) {
        imgCode = in.readString();
        imgData = in.readString();
        thumbnailData = in.readString();
        extesion = in.readString();
        carSeq = in.readString();
        carNum = in.readString();
        memo = in.readString();
        mileg = in.readString();
        liftNo = in.readString();
        regDate = in.readString();
    }

    /**
     * Android finds this field by its name when it unparcels an object, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Creator<PhotoInfoData> CREATOR = new Creator<PhotoInfoData>() {
        @Override
        public PhotoInfoData createFromParcel(Parcel in) {
            return new PhotoInfoData(in);
        }

        @Override
        public PhotoInfoData[] newArray(int size) {
            return new PhotoInfoData[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all ten fields as strings in declaration order; flags has no effect on the output.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgCode);
        dest.writeString(imgData);
        dest.writeString(thumbnailData);
        dest.writeString(extesion);
        dest.writeString(carSeq);
        dest.writeString(carNum);
        dest.writeString(memo);
        dest.writeString(mileg);
        dest.writeString(liftNo);
        dest.writeString(regDate);
    }
}
