/*
 * Carries a CertificateInfo across a Parcel by writing it as a Java-serialized value, so
 * CertificateInfo must be Serializable and comes back as a new deserialized object; the CREATOR
 * rebuilds instances through the private Parcel constructor.
 */
package com.valnorel.android.context.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import valnorel.CertificateInfo;

/**
 * Carries a TLS certificate error to the certificate error screen.
 */
public class TLSCertInfoModelParcel implements Parcelable {

    private final CertificateInfo info;

    public TLSCertInfoModelParcel(CertificateInfo info) {
        this.info = info;
    }

    private TLSCertInfoModelParcel(Parcel in) {
        // Reads the single slot that writeToParcel filled; the cast fails if anything else was
        // written there.
        info = (CertificateInfo) in.readSerializable();
    }

    public CertificateInfo getInfo() {
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(info);
    }

    public static final Creator<TLSCertInfoModelParcel> CREATOR = new Creator<TLSCertInfoModelParcel>() {
        @Override
        public TLSCertInfoModelParcel createFromParcel(Parcel in) {
            return new TLSCertInfoModelParcel(in);
        }

        @Override
        public TLSCertInfoModelParcel[] newArray(int size) {
            return new TLSCertInfoModelParcel[size];
        }
    };
}
