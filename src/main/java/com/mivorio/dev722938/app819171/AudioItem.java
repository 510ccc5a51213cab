package com.mivorio.dev722938.app819171;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder), a file
 * path or a remote address, as told by source.
 */
public class AudioItem implements Parcelable {
	/** Track types, named as in the R.array.*_track_types resources. */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String uri = "";
	public String title = "";
	public String description = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType source = TrackType.ASSET;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** An item that matches no track; stands for "nothing playing here". */
	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/** Remote tracks have an address that can be shared. */
	public boolean isRemote() {
		return source == TrackType.REMOTE || source == TrackType.STREAM;
	}

	/** Remote files can be downloaded to the cache; live streams cannot. */
	public boolean isDownloadable() {
		return source == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
