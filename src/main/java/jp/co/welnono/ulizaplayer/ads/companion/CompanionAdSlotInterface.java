package jp.co.welnono.ulizaplayer.ads.companion;

import java.util.List;

import jp.co.welnono.videoads.Companion;

/**
 * A view that can show a companion ad.
 */
public interface CompanionAdSlotInterface {

    /**
     * @return true while the slot can show a companion
     */
    boolean canPlay();

    /**
     * @param resources the resources of one companion that can still be downloaded
     * @return the resource the slot shows, or null if it shows none of them
     */
    Companion.Resource preferResource(List<Companion.Resource> resources);

    /**
     * Shows the companion with the downloaded resource.
     *
     * @return 0 when it is shown
     */
    int play(Companion companion, byte[] data);

    /**
     * Removes the companion shown.
     */
    void clear();
}
