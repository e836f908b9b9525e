/*
 * Collects the payloads of messages whose code matches a channel id and joins them into one
 * pending buffer until a message flagged as last arrives. appendFragment finds the channel index
 * for the code, reads two ints (the second holds flags), copies the rest of the stream and appends
 * it to pending through mergeFragments. When flag bit 2 is set, the joined bytes are copied into a
 * new stream and pending is cleared for the next sequence.
 */
import java.io.IOException;

public final class FragmentAssembler {
    private Descriptor[] fragments = null;
    private int count = 0;
    private byte[] pending = null;

    public final int getCount() {
        return this.count;
    }
    
    /**
     * Channel ids are consecutive from 0x03ec, so index 0 maps to 1004 and index 1 to 1005.
     */
    public final int channelId(int index) {
		return 0x03ec + index;
    }

    public FragmentAssembler() {
        this.fragments = new Descriptor[4];
    }

    public final Descriptor getFragment(int index) {
        return index < this.count?this.fragments[index]:null;
    }

    public final void appendFragment(ByteArrayStream stream, int code) throws AppException, IOException, CipherException {
        byte[] fragmentData = null;
        int index = 0;
        int fragmentInfo = 0;

        // Linear search over the first count entries; a code that matches none of them is ignored.
        while(index < this.count && this.channelId(index) != code) {
        	++index;
        }

        if(index >= this.count) {
            return;
        }
        
        stream.readInt();

        // A fragment with both bit 1 and bit 2 set (flags value 3) is dropped without touching
        // pending.
        if(((fragmentInfo = stream.readInt()) & 1) != 0 && (fragmentInfo & 2) != 0) {
            return;
        }

        // Everything from the current position up to the limit is taken as the fragment payload.
        fragmentData = new byte[stream.getLimit() - stream.getPosition()];
        stream.copyTo(fragmentData, 0, stream.getPosition(), fragmentData.length);
        
        this.pending = this.mergeFragments(this.pending, fragmentData);

		if ((fragmentInfo & 2) != 0) {
			ByteArrayStream assembled;
			(assembled = new ByteArrayStream(this.pending.length))
				.copyFrom(this.pending, 0, 0, this.pending.length);
			this.pending = null;
		}
	}

	/**
	 * Allocates a new array only when both inputs are non-empty; otherwise the non-empty one is
	 * returned as is, e.g. a null existing and a 5-byte fragment returns that fragment, and an
	 * empty existing with a null fragment returns null.
	 */
	static final byte[] mergeFragments(byte[] existing, byte[] fragment)
		throws AppException {

		if (existing != null && existing.length > 0) {
			if (fragment != null && fragment.length > 0) {
				byte[] merged = new byte[existing.length + fragment.length];
				System.arraycopy(existing, 0, merged, 0, existing.length);
				System.arraycopy(fragment, 0, merged, existing.length, fragment.length);
				return merged;
			}
			return existing;
		}
		return fragment;
    }
}
