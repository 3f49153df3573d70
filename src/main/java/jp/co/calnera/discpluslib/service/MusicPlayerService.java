/*
 * Builds the player view of one content: it loads the content row and all of its tracks, and turns
 * each track into a player entry. Each entry carries its position, a title, an "album/artist"
 * subtitle, a duration in seconds and two jacket image URIs. The jacket size depends on a static
 * flag shared by every instance, so setSw600dp must be called before findPlayerDetail for large
 * images to be used. A track without jackets falls back first to the content's jacket and then to
 * the package's images, and the files are located in the current user's image directory.
 */
package jp.co.calnera.discpluslib.service;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.dao.PackageDao;
import jp.co.calnera.discpluslib.dao.TrackDao;
import jp.co.calnera.discpluslib.entity.MusicPlayerEntity;
import jp.co.calnera.discpluslib.entity.MusicTrackEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;

public class MusicPlayerService  {

    /**
     * Static, so a value set through any instance applies to all of them until changed; when true
     * the large jacket is used instead of the medium one.
     */
    private static boolean isSw600dp = false;

    public boolean isSw600dp() {
        return isSw600dp;
    }

    public void setSw600dp(boolean sw600dp) {
        isSw600dp = sw600dp;
    }

    /**
     * The content row must exist, because its id is read without a null check; DAO failures reach
     * the caller as DPException, and the track list keeps the order returned by findBelongsTo.
     */
    public MusicPlayerEntity findPlayerDetail(int contentId, int trackId) throws DPException {

        //Create result player entity
        MusicPlayerEntity resultMusicPlayerEntity = new MusicPlayerEntity();

        TrackDao trackDao = new TrackDao();
        DBTrackModel trackListModel = new DBTrackModel();
        trackListModel.setContentId(contentId);

        //Find content
        ContentsDao cntentsDao = new ContentsDao();
        DBContentsModel contentsModel = new DBContentsModel();
        contentsModel.setId(contentId);
        DBContentsModel resultContentsModel = cntentsDao.findOne(contentsModel);

        //Find whole of tracks in content
        List<DBTrackModel> resultTrackListEntity = trackDao.findBelongsTo(trackListModel);

        resultMusicPlayerEntity.setContentId(resultContentsModel.getId());

        List<MusicTrackEntity> musicTrackEntities = new ArrayList<MusicTrackEntity>();

        Formatter fm = new Formatter();

        int index = 0;
        for(DBTrackModel track : resultTrackListEntity){
            MusicTrackEntity musicTrackEntity = new MusicTrackEntity(track.getId(), track.getContentId());
            // Position in the list rather than the track id, so it counts 0, 1, 2 … without gaps
            // even when track ids have gaps.
            musicTrackEntity.setIndex(index);

            fm = new Formatter();
            fm.format("%02d", track.getId());

            musicTrackEntity.setTitle(track.getTitle());

            // Subtitle joins album and artist with a slash, e.g. album "X" and artist "Y" give
            // "X/Y".
            StringBuffer subTitleBuf = new StringBuffer();
            subTitleBuf.append(track.getAlbum());
            subTitleBuf.append("/");
            subTitleBuf.append(track.getArtist());

            musicTrackEntity.setSubTitle(subTitleBuf.toString());

            musicTrackEntity.setArtist(track.getArtist());
            musicTrackEntity.setAlbum(track.getAlbum());

            // Duration text is split on colons: "1:02:03" gives 3600 + 120 + 3 = 3723 seconds and
            // "4:05" gives 245. Any other number of fields leaves 0, and a non-numeric field makes
            // parseInt throw NumberFormatException.
            String[] cells = track.getDuration().split(":");
            int durationSeconde = 0;
            if(cells.length == 3){
                durationSeconde = Integer.parseInt(cells[0]) * 60 * 60 + Integer.parseInt(cells[1])* 60 + Integer.parseInt(cells[2]);
            }else if(cells.length == 2){
                durationSeconde = Integer.parseInt(cells[0]) * 60 + Integer.parseInt(cells[1]);
            }
            musicTrackEntity.setDurationSeconde(durationSeconde);

            // The main jacket takes the large image on a sw600dp layout and the medium one
            // otherwise, while the mini jacket is always the small image; 0 means no image.
            int jacketId;
            if (isSw600dp) {
                jacketId = track.getImageJacketLId();
            } else {
                jacketId = track.getImageJacketMId();
            }
            int jacketMiniId = track.getImageJacketSId();

            // The fallback runs only when one of the two ids is 0, and it fills just the missing
            // ones, so an id the track already has is never replaced.
            if (jacketId == 0 || jacketMiniId == 0) {
                ContentsDao contentDao = new ContentsDao();
                DBContentsModel contentModel = new DBContentsModel();
                contentModel.setId(contentId);
                DBContentsModel contentEntity = contentDao.findOne(contentModel);

                if (contentEntity != null) {
                    // The content has a single jacket id, and it is used for both the main and the
                    // mini slot.
                    if (contentEntity.getJacketId() != 0) {
                        if (jacketId == 0 && contentEntity.getJacketId() != 0) {
                            jacketId = contentEntity.getJacketId();
                        }
                        if (jacketMiniId == 0 && contentEntity.getJacketId() != 0) {
                            jacketMiniId = contentEntity.getJacketId();
                        }
                    }

                    // The package is consulted only if a slot is still 0 after the content step,
                    // with the same large/medium choice for the main jacket and the small image
                    // for the mini one.
                    if (jacketId == 0 || jacketMiniId == 0) {
                        PackageDao packageDao = new PackageDao();
                        DBPackageModel packaeModel = new DBPackageModel();
                        packaeModel.setId(contentEntity.getPackageId());
                        DBPackageModel packageEntity = packageDao.findOne(packaeModel);
                        if (packageEntity != null) {
                            if (isSw600dp) {
                                if (jacketId == 0 && packageEntity.getImageJacketLId() != 0) {
                                    jacketId = packageEntity.getImageJacketLId();
                                }
                            } else {
                                if (jacketId == 0 && packageEntity.getImageJacketMId() != 0) {
                                    jacketId = packageEntity.getImageJacketMId();
                                }
                            }
                            if (jacketMiniId == 0 && packageEntity.getImageJacketSId() != 0) {
                                jacketMiniId = packageEntity.getImageJacketSId();
                            }
                        }
                    }
                }
            }

            String imageBaseUri = DirectoryManager.getInstance().getImagePath(CurrentUserHelper.getInstance().getUserNo());
            if (jacketId != 0) {
                musicTrackEntity.setImageJacketId(jacketId);
                musicTrackEntity.setImageURI("file://" + imageBaseUri + DirectoryUtil.SEPARATOR + jacketId + ".jpg");
            }
            if (jacketMiniId != 0) {
                musicTrackEntity.setImageJacketMiniId(jacketMiniId);
                musicTrackEntity.setImageMiniURI("file://" + imageBaseUri + DirectoryUtil.SEPARATOR + jacketMiniId + ".jpg");
            }

            musicTrackEntities.add(musicTrackEntity);

            index ++;
        }

        resultMusicPlayerEntity.setResultTrackListEntity(musicTrackEntities);

        return resultMusicPlayerEntity;
    }




}
