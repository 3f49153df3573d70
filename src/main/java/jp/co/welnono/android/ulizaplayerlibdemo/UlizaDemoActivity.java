/*
 * Demo activity that lists content items and hands the chosen one to a player through a
 * custom-scheme URI. onCreate adds a ContentListFragment. That fragment loads items from the
 * bundled raw contents JSON, then appends any readable contents.json found in the app's external
 * files directory. Tapping a row rewrites that item's URL into a discplusplayer URI, carrying its
 * query, stream id, title and ticket as query parameters, and sends an ACTION_VIEW intent limited
 * to this app's own package. getContentDir is shared by the activity and the fragment, so both
 * resolve local paths against the same directory.
 */
package jp.co.welnono.android.ulizaplayerlibdemo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.calnera.discpluslib.R;

/**
 * Demoを実行するActivity
 */
public class UlizaDemoActivity extends AppCompatActivity {

    private static final String TAG = UlizaDemoActivity.class.getSimpleName();

    /**
     * Put on every launch URI built by startPlayback. If no activity in this package handles it,
     * startActivity throws ActivityNotFoundException, which startPlayback only prints.
     */
    public static final String PLAYER_LAUNCH_SCHEME = "discplusplayer";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.uliza_demo_activity_main );

        // Only logged here; the directory is looked up again when playback starts.
        File contentDir = getContentDir( this );
        Log.d( TAG, "App content path: " + contentDir );

        ContentListFragment listFragment = new ContentListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment goes into R.id.content_frame, so the inflated layout must contain a
        // container with that id.
        fragmentTransaction.add( R.id.content_frame, listFragment, "content_list_fragment" );

        fragmentTransaction.commit();
    }

    /**
     * Returns the app-specific external files directory, or null when external storage is
     * unavailable, so every caller has to handle null.
     */
    static File getContentDir( Context context ) {
        return context.getExternalFilesDir( null );
    }

    public static class ContentListFragment extends ListFragment {

        private static final String TAG = ContentListFragment.class.getSimpleName();

        private ArrayAdapter<Content> mContentArrayAdapter;
        /**
         * Backs both the adapter and the click lookup, so a list position is also an index into
         * this list; stays null if nothing could be loaded.
         */
        private List<Content> mContentsList;

        @Override
        public void onCreate( @Nullable Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );

            Context context = getActivity();
            if ( context != null ) {
                // Loading runs synchronously on the main thread during onCreate.
                loadContentsList( context );
            }

            dumpContentsList( mContentsList );
            // When there are no items no adapter is set, so the ListFragment shows its empty
            // state.
            if ( mContentsList != null && mContentsList.isEmpty() == false ) {
                mContentArrayAdapter = new ArrayAdapter<Content>( getActivity(), android.R.layout.simple_list_item_1, mContentsList );
                setListAdapter( mContentArrayAdapter );
            }
        }

        private static void dumpContentsList( List<Content> contentsList ) {
            if ( contentsList != null && contentsList.isEmpty() == false ) {
                for ( Content content : contentsList ) {
                    Log.d( TAG, "Content: title=" + content.getTitle() + ", url=" + content.getUrl() );
                }
            }
        }

        /**
         * Bundled raw-resource items come first and external-file items are appended after them.
         * The external file can therefore add entries but cannot replace or reorder the bundled
         * ones.
         */
        private void loadContentsList( @NonNull Context context ) {
            Resources resources = context.getResources();
            if ( resources != null ) {
                InputStream rawJsonStream = resources.openRawResource( R.raw.contents );

                if ( rawJsonStream != null ) {
                    try {
                        // On a parse error mContentsList stays null, and the external file below
                        // may still fill it.
                        mContentsList = Content.loadFromJson( rawJsonStream );
                    } catch ( Exception e ) {
                        Log.d( TAG, "Failed to load contents", e );
                    } finally {
                        try {
                            rawJsonStream.close();
                        } catch ( IOException e ) {
                            // Ignored
                        }
                    }
                }

                // When getExternalFilesDir returns null, the File(File, String) constructor treats
                // "contents.json" as a relative path, and canRead then decides whether it is used.
                File additionalContentsJsonFile = new File( context.getExternalFilesDir( null ), "contents.json" );
                if ( additionalContentsJsonFile != null && additionalContentsJsonFile.canRead() ) {
                    InputStream additionalContentsJsonStream = null;
                    try {
                        additionalContentsJsonStream = new FileInputStream( additionalContentsJsonFile );
                    } catch ( Exception e ) {
                        Log.d( TAG, "Failed to load additional contents from: " + additionalContentsJsonFile.getAbsolutePath() );
                    }

                    if ( additionalContentsJsonStream != null ) {
                        try {
                            List<Content> additionalContents = Content.loadFromJson( additionalContentsJsonStream );
                            if ( additionalContents != null && additionalContents.size() > 0 ) {
                                // If the bundled list failed to load, the additional list becomes
                                // the whole list; otherwise its items are appended in file order.
                                if ( mContentsList == null ) {
                                    mContentsList = additionalContents;
                                } else {
                                    mContentsList.addAll( additionalContents );
                                }
                            }
                        } catch ( Exception e ) {
                            // Items are only merged after a full successful parse, so a malformed
                            // external file loses just its own items and the bundled ones remain.
                            Log.d( TAG, "Failed to load additional contents from: " + additionalContentsJsonFile.getAbsolutePath() );
                        } finally {
                            try {
                                additionalContentsJsonStream.close();
                            } catch ( IOException e ) {
                                // Ignored
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onListItemClick( ListView l, View v, int position, long id ) {
            Context context = getActivity();
            // position is bounds-checked against mContentsList because the adapter shows this same
            // list.
            if ( context != null && mContentsList != null && mContentsList.isEmpty() == false && mContentsList.size() > position ) {
                Content content = mContentsList.get( position );
                Log.d( TAG, "Content(title=\"" + content.getTitle() + "\" selected" );
                startPlayback( context, content );
            }
        }

        private void startPlayback( Context context, Content content ) {
            // Build up a video url with bellow format
            // ulizalib-discplus://[player host]:[port]/[directory of content][uri]

            if ( context == null || content == null ) {
                throw new IllegalArgumentException( "Context and Content are require" );
            }

            if ( TextUtils.isEmpty( content.getUrl() ) ) {
                throw new IllegalArgumentException( "Url of Content is empty" );
            }

            Uri originalUri = Uri.parse( content.getUrl() );

            Uri.Builder uriBuilder = originalUri.buildUpon();
            // Any scheme other than http or https, including no scheme at all, is treated as a
            // path under the content directory. For example, "a/b.mp4" becomes
            // "<contentDir>/a/b.mp4".
            if ( "http".equals( originalUri.getScheme() ) == false && "https".equals( originalUri.getScheme() ) == false ) {
                File contentDir = UlizaDemoActivity.getContentDir( context );
                if ( contentDir == null ) {
                    Log.d( TAG, "Content directory is unavailable, playback not started" );
                    return;
                }
                uriBuilder.path( contentDir.getAbsolutePath() + "/" + originalUri.getPath() );
            }

            // The original query is removed and carried whole as one encoded videoquery value,
            // which keeps it apart from the parameters appended below.
            uriBuilder.clearQuery();
            if ( TextUtils.isEmpty( originalUri.getQuery() ) == false ) {
                uriBuilder.appendQueryParameter( "videoquery", originalUri.getQuery() );
            }

            if ( TextUtils.isEmpty( content.getWvstreamid() ) == false ) {
                uriBuilder.appendQueryParameter( "wvstreamid", content.getWvstreamid() );
            }

            if ( TextUtils.isEmpty( content.getTitle() ) == false ) {
                uriBuilder.appendQueryParameter( "title", content.getTitle() );
            }

            if ( TextUtils.isEmpty( content.getTicket() ) == false ) {
                uriBuilder.appendQueryParameter( "ticket", content.getTicket() );
            }

            // The scheme is replaced last because the path decision above reads the original
            // scheme. Host, port and the resulting path stay as built.
            uriBuilder.scheme( PLAYER_LAUNCH_SCHEME );
            Uri startPlayerUri = uriBuilder.build();

            Log.d( TAG, "Start Playback with URI: " + startPlayerUri );
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( startPlayerUri );
            // The ticket stays inside this app, whatever other app takes the scheme.
            intent.setPackage( context.getPackageName() );
            try {
                context.startActivity( intent );
            } catch ( ActivityNotFoundException e ) {
                // A missing handler is only printed; the user gets no feedback and playback does
                // not start.
                e.printStackTrace();
            }
        }
    }
}
