/*
 * Shows the podcast screen: a four-column grid of subscribed feeds, the episode list of one opened
 * feed, and transport controls for an ExoPlayer whose audio passes through a VolumeBoostProcessor.
 * The feed list and the opened feed are loaded off the main thread with RxJava and delivered back
 * to it, and each new load disposes the one before it. Changes of opened feed go through
 * onFeedOpened, which stores the id in private preferences so onStart can restore it. Playback is
 * driven by the playing flag and currentItem, which updatePlaybackState pushes to the player, the
 * play button, the activity and a once-per-second position timer. EventBus events, received
 * between onStart and onStop, reload or patch the shown data.
 */
package com.garviza.crisp.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garviza.crisp.app.core.data.FeedRefresher;
import com.garviza.crisp.app.core.data.PodcastStore;
import com.garviza.crisp.app.core.util.Maybe;
import com.garviza.crisp.app.core.util.PlaybackState;
import com.garviza.crisp.app.core.util.DurationFormat;
import com.garviza.crisp.app.podcast.feeds.FeedDeleteTask;
import com.garviza.crisp.app.podcast.feeds.FeedItem;
import com.garviza.crisp.app.podcast.feeds.FeedItemUtil;
import com.garviza.crisp.app.podcast.feeds.FeedItemsEvent;
import com.garviza.crisp.app.podcast.feeds.FeedListChangedEvent;
import com.garviza.crisp.app.podcast.feeds.FeedSorter;
import com.garviza.crisp.app.podcast.feeds.FeedUpdatedEvent;
import com.garviza.crisp.app.podcast.feeds.Podcast;
import com.garviza.crisp.app.podcast.view.ConfirmDialog;
import com.garviza.crisp.app.podcast.view.PlaybackAction;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onFeedOpened from FeedOpenListener is also what openFeed, onStart, feed removal and
 * FeedUpdatedEvent call, so every change of opened feed takes the same path.
 */
public class FragmentPodcast extends Fragment implements AudioUtil.FeedOpenListener {
    private ActivityMain activity;
    private FloatingActionButton addFeedButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView feedGrid;

    /**
     * Stays null until the first loadFeeds completes, and feedProvider reports zero feeds until
     * then.
     */
    private PodcastStore.PodcastList feedList;
    private FeedAdapter feedAdapter;
    private ProgressBar loadingBar;

    private Disposable feedLoadDisposable;
    /**
     * Zero means no feed is open. loadFeedInBackground reads this on an io thread, so it is set
     * before each load starts.
     */
    private long openedFeedId;
    private Podcast selectedFeed;
    private Disposable openFeedDisposable;

    private ItemAdapter itemAdapter;
    private RecyclerView itemsView;

    private SimpleExoPlayer player;

    private TextView positionText;
    private TextView lengthText;
    private SeekBar seekBar;
    private ImageButton reverseButton;
    private ImageButton playStopButton;
    private ImageButton fastForwardButton;
    private AdView adView;
    private AdRequest adRequest;
    /**
     * currentItem is the episode loaded into the player; selectedItem is the last row picked in
     * the list. togglePlay loads the selected one only when the two ids differ.
     */
    private FeedItem currentItem;
    private FeedItem selectedItem;
    private boolean playing = false;
    /**
     * Player length in milliseconds, copied when the player reaches STATE_READY.
     */
    private int duration = 0;
    /**
     * At most one timer runs, because updatePlaybackState cancels the old one before it schedules
     * another.
     */
    private Timer positionTimer;
    private SharedPreferences prefs;
    /**
     * The same instance is handed to the audio sink in onCreate, so setBoostLevels here changes
     * the gain of audio already playing.
     */
    private VolumeBoostProcessor boostProcessor = new VolumeBoostProcessor();

    /**
     * Serves the grid adapter from feedList. A null list gives a count of zero, and an
     * out-of-range position gives null rather than an exception.
     */
    private final FeedAdapter.FeedProvider feedProvider = new FeedAdapter.FeedProvider(){

        @Override
        public int getCount() {
            if(feedList != null){
                return feedList.podcasts.size();
            }
            return 0;
        }

        @Override
        public Podcast getItem(int position) {
            if(feedList == null || position < 0 || position >= feedList.podcasts.size()){
                return null;
            }else {
                return feedList.podcasts.get(position);
            }
        }
    };
    /**
     * Replaces the player's source with the item's media URL and starts it. The item must have
     * media. The playing flag is left to callers, which follow with updatePlaybackState.
     */
    private void playItem(final FeedItem item) {
        currentItem = item;
        String contentUrl = item.getMedia().getUrl();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                activity, Util.getUserAgent(activity, "CrispSound"));
        ProgressiveMediaSource audioSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                        .createMediaSource(MediaItem.fromUri(Uri.parse(contentUrl)));
        player.setMediaSource(audioSource);
        player.prepare();
        player.setPlayWhenReady(true);


    }

    /**
     * Disposing the earlier subscription means only the latest load reaches onFeedsLoaded. Errors
     * are only logged.
     */
    private void loadFeeds() {
        if(feedLoadDisposable != null){
            feedLoadDisposable.dispose();
        }

        loadingBar.setVisibility(View.VISIBLE);

        feedLoadDisposable = Single.fromCallable(PodcastStore::loadAll)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedsLoaded, e-> Log.e("FragmentPodcast", Log.getStackTraceString(e)));
    }

    /**
     * A null feed returns at once. Otherwise the delete waits until the dialog is confirmed.
     */
    private void confirmRemoveFeed(final Podcast feed) {
        if (feed == null) {
            return;
        }

        // After the delete finishes, the grid is reloaded so the removed feed disappears.
        final FeedDeleteTask task = new FeedDeleteTask(getContext(), feed) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                loadFeeds();
            }
        };

        String message = getString(R.string.feed_delete_confirmation_msg, feed.getTitle());

        new ConfirmDialog(getContext(), R.string.remove_feed_label, message) {
            @Override
            public void onConfirm(DialogInterface dialog) {
                dialog.dismiss();

                // if the currently playing item is about to be deleted, clear the playback state first
                long currentId = PlaybackState.getCurrentId();
                // A positive id means an episode is recorded as playing. If that episode belongs
                // to this feed, the task is told to skip it and the playback state is cleared.
                if (currentId > 0) {
                    int idx = FeedItemUtil.indexOfItemId(feed.getItems(), currentId);
                   if (idx >= 0) {
                        Log.d("FragmentPodcast", "Currently playing episode is about to be deleted, skipping");
                        task.skipPlaying = true;
                        PlaybackState.clear();
                    }
                }


                // Runs after skipPlaying is set so the task sees the flag.
                task.execute();

                // Compared by identity. If the removed feed is the open one, onFeedOpened(0)
                // empties the list and stores 0 as the opened feed.
                if (feed == selectedFeed) {
                    selectedFeed = null;
                    onFeedOpened(0);
                }
            }
        }.buildDialog().show();
    }
    /**
     * Position in milliseconds, as ExoPlayer uses.
     */
    private void seekTo(int position) {
        player.seekTo(position);
    }
    /**
     * Needs the fragment's view, so it is only called from onStart, which comes after
     * onCreateView.
     */
    private void loadAd() {
        adView = getView().findViewById(R.id.adView_podcast);
        adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Called from onCreateView after itemAdapter is set, because updatePlayButton notifies that
     * adapter.
     */
    private void setupListeners() {
        playStopButton.setOnClickListener(this::togglePlay);
        updatePlayButton();
        reverseButton.setOnClickListener(this::rewind);
        fastForwardButton.setOnClickListener(this::fastForward);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps bar progress to a time. With max 100, progress 25 and a duration of 200000 ms,
            // the position is 50000 ms. While the duration is still 0, every progress maps to 0.
            private void seekFromProgress(int progress, int max) {
                float length = getDuration();
                int position = (int) (((float)progress/max) * length);
                positionText.setText(DurationFormat.format(position));
                seekTo(position);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The position timer calls setProgress every second. Ignoring those calls stops
                // the player from seeking back to where it already is.
                if (!fromUser) {
                    return;
                }
               seekFromProgress(progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks again at the final thumb position when the drag ends.
                seekFromProgress(seekBar.getProgress(), seekBar.getMax());
            }
        });
        // Receives play, pause and gain changes from the activity.
        activity.setListener(new PlaybackAction.PlaybackListener() {
            @Override
            public void onPlay(FeedItem feedItem) {
                // Reloads only for a different episode. The same episode just resumes from its
                // current position.
                if (currentItem == null || currentItem.getId() != feedItem.getId()) {
                    playItem(feedItem);
                }
                playing = true;
                updatePlaybackState();
            }

            @Override
            public void onProgress(float leftGain, float rightGain) {
                // Takes effect on the playing stream, since the sink holds this processor.
                boostProcessor.setBoostLevels(leftGain, rightGain);
            }

            @Override
            public void onPause(FeedItem feedItem) {
                playing = false;
                updatePlaybackState();
            }
        });
    }

    /**
     * A null feed does nothing. Otherwise FeedInfoDialog is shown with the feed's URL.
     */
    private void showFeedInfo(final Podcast feed) {
        if (feed == null) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        FeedInfoDialog infoDialog = new FeedInfoDialog(feed.getFeedUrl(), this);
        infoDialog.show(fm, "Feed");
    }
    private void updatePlayButton() {
        if (playing) {
            playStopButton.setImageResource(R.drawable.ic_av_pause_black_48dp);
        } else {
            playStopButton.setImageResource(R.drawable.ic_av_play_black_48dp);
        }
        // Rebinds every item row so each row redraws its playing state.
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the loading bar and shows the opened feed's episodes, or an empty list when no feed is
     * open.
     */
    private void refreshItems() {
        itemsView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        if (selectedFeed != null) {
            itemAdapter.setItems(selectedFeed.getItems());
        } else {
            itemAdapter.setItems(new ArrayList<>());
        }
    }

    /**
     * Cancels any running timer first, so a play-to-play call never leaves two timers updating the
     * bar.
     */
    private void updatePlaybackState() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
        // Playing needs a current item. When nothing has been loaded yet, playing is true but
        // currentItem is null, so control falls to the stop branch, which sets playing back to
        // false.
        if (playing && currentItem != null) {
            //play

            setPlayerPlaying(playing);
            updatePlayButton();

            itemAdapter.notifyDataSetChanged();

           activity.updatePlaying(true, true);
            if (currentItem != null) {
                // Records the playing episode's id, and the stop branch writes 0 under the same
                // key.
                prefs.edit().putLong("FeedItemInPlaying", currentItem.getId()).apply();
            }

            positionTimer = new Timer();
            // Fires first after 100 ms, then every 1000 ms on the Timer's own thread. run posts
            // the work to the UI thread because it touches views and the player.
            positionTimer.scheduleAtFixedRate(new TimerTask() {

                private void updateProgress() {
                    int length = getDuration();
                    if (length == 0) {
                        // may be that the player isn't ready yet, ignore
                        return;
                    }
                    int position = getPosition();

                    positionText.setText(DurationFormat.format(position));
                    // For example, position 30000 ms of length 120000 ms on a bar with max 100
                    // gives progress 25.
                    seekBar.setProgress((int) ((float)position / length * seekBar.getMax()));

                    // At the end the state switches to stopped, and updatePlaybackState cancels
                    // this timer from within its own callback.
                    if (position >= length) {
                        playing = false;
                        updatePlaybackState();
                    }
                }

                @Override
                public void run() {
                   activity.runOnUiThread(this::updateProgress);
                }
            }, 100, 1000);
        } else {
            // stop
            playing = false;
            // Clearing the stored episode marks that nothing is playing.
            prefs.edit().putLong("FeedItemInPlaying", 0).apply();

            setPlayerPlaying(false);

            updatePlayButton();
            itemAdapter.notifyDataSetChanged();
            activity.updatePlaying(false, true);
        }
    }

    /**
     * Stays 0 until the player listener in onCreate sees STATE_READY, so seeking and progress have nothing
     * to scale against before then.
     */
    private int getDuration() {
        return duration;
    }

    /**
     * Narrows the player's long millisecond position to int.
     */
    private int getPosition() {
        return (int) player.getCurrentPosition();
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    private void onAddFeedClicked(View ignored) {
        showSearch();
    }

    /**
     * The pull-to-refresh spinner is cleared after 750 ms, whether or not loadFeeds has finished.
     */
    private void reloadFeeds() {
        loadFeeds();
        new Handler(Looper.getMainLooper())
                .postDelayed(this::stopRefreshing, 750);
    }

    /**
     * Refreshes only the opened feed; with none open, refreshFeed returns without work.
     */
    private void onSwipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        refreshFeed(selectedFeed);

        new Handler(Looper.getMainLooper())
                .postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 750);
    }

    private void openFeed(long feedId) {
        onFeedOpened(feedId);
    }

    private void selectItem(FeedItem item) {
        selectedItem = item;
    }
    private void onFeedsLoaded(PodcastStore.PodcastList feedList) {
        this.feedList = feedList;
        feedAdapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);

    }
    /**
     * An empty Maybe leaves selectedFeed null, and refreshItems then shows an empty list.
     */
    private void onFeedLoaded(Maybe<Podcast> feed) {
        this.selectedFeed = feed.orElse(null);
        refreshItems();
    }
    /**
     * Flips the flag first, so a press while playing always leads to the stop branch of
     * updatePlaybackState.
     */
    private void togglePlay(View v) {
        playing = !playing;
        // A selected item without media is passed over, as its row's play button ignores it.
        if (playing && selectedItem != null && selectedItem.getMedia() != null) {
            if (currentItem == null || currentItem.getId() != selectedItem.getId()) {
                playItem(selectedItem);
            }
        }
        updatePlaybackState();
    }

    /**
     * Moves back or forward by 30000 ms, that is 30 seconds.
     */
    private void rewind(View v) {
        seekTo(getPosition() - 30000);
    }
    private void fastForward(View v) {
        seekTo(getPosition() + 30000);
    }

    /**
     * Runs on an io thread. It gives an empty Maybe when no feed is open or the store has none
     * with that id, and sorts items only when the feed has a sort order.
     */
    private Maybe<Podcast> loadFeedInBackground() {
        if(openedFeedId == 0L){
            return Maybe.of(null);
        }
        Podcast feed = PodcastStore.findById(openedFeedId);
        // sort order can be null
        if (feed != null && feed.getSortOrder() != null) {
            List<FeedItem> items = feed.getItems();
            FeedSorter feedSorter = FeedSorter.forSortOrder(feed.getSortOrder());
            feedSorter.sort(items);
            feed.setItems(items);
        }

        return Maybe.of(feed);
    }

    /**
     * Any exception from the refresh is printed and swallowed, so the caller carries on.
     */
    private void refreshFeed(Podcast podcast) {
        if (podcast == null) {
            return;
        }

        try {
            FeedRefresher.refresh(activity, podcast, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the activity reports nothing playing, the local flag and the stored episode are reset
     * before the button is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(activity.isPlaying() == false) {
            playing = false;
            prefs.edit().putLong("FeedItemInPlaying", 0).apply();
        }
        updatePlayButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is undone in onStop, which also disposes both pending loads so neither
        // delivers into a fragment that is no longer registered.
        EventBus.getDefault().register(this);
        loadFeeds();

        // Reopens the feed that was open when the fragment last stopped; 0 means none.
        long openedFeed = prefs.getLong("OpenedFeed", 0);
        if (openedFeed != 0) {
            onFeedOpened(openedFeed);
        }

        loadAd();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if (feedLoadDisposable != null) {
            feedLoadDisposable.dispose();
        }
        if (openFeedDisposable != null) {
            openFeedDisposable.dispose();
        }
    }

    public void showSearch() {
        FragmentManager fm = getChildFragmentManager();
        SearchDialog searchDialog = new SearchDialog(this);
        searchDialog.show(fm, "Search");
    }

    /**
     * Only moves the player; the flag, button and timer are left to callers.
     */
    public void setPlayerPlaying(boolean playing){
        if (playing) {
            player.play();
        } else {
            player.pause();
        }
    }

    @Override
    public void onFeedOpened(long feedId) {
        // The id is stored before loading so it is restored by onStart even if the load never
        // completes. The previous load is disposed so an earlier feed cannot replace this one.
        openedFeedId = feedId;
        // Written before loading, so the choice survives even if this load is disposed by onStop.
        prefs.edit().putLong("OpenedFeed", feedId).apply();

        if (openFeedDisposable != null) {
            openFeedDisposable.dispose();
        }

        // Zero clears the list straight away, with no background load.
        if(feedId == 0){
            refreshItems();
            return;
        }

        loadingBar.setVisibility(View.VISIBLE);
        // Loads and sorts on io, then hands the result to onFeedLoaded on the main thread. A
        // failure is logged and leaves the loading bar as it is.
        openFeedDisposable = Single.fromCallable(this::loadFeedInBackground).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onFeedLoaded, e-> Log.e("FragmentPodcast", Log.getStackTraceString(e)));


    }



    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);


    }

    /**
     * Each action works on selectedFeed, the feed whose items are shown. While it is null, each of
     * the three helpers returns without effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Podcast podcast = selectedFeed;

        switch (item.getItemId()) {
            case R.id.refresh_feed:
                refreshFeed(podcast);
                return true;
            case R.id.remove_feed:
                confirmRemoveFeed(podcast);
                return true;
            case R.id.show_feed_info:
                showFeedInfo(podcast);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the refresh, remove and info entries handled in onContextItemSelected.
        activity.getMenuInflater().inflate(R.menu.feed_context, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as ActivityMain for its listener, playing state and shared view pool.
        activity =(ActivityMain) getActivity();
        setHasOptionsMenu(true);
        // This private file holds OpenedFeed and FeedItemInPlaying.
        prefs = requireContext().getSharedPreferences("FragmentPodcast", Context.MODE_PRIVATE);

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Each channel's gain defaults to 2.0 when no value is stored.
        float leftBoostLevel = defaultPrefs.getFloat(getResources().getString(R.string.boost_level_left_key), 2.0f);
        float rightBoostLevel = defaultPrefs.getFloat(getResources().getString(R.string.boost_level_right_key), 2.0f);
        boostProcessor.setBoostLevels(leftBoostLevel, rightBoostLevel);
        // buildAudioSink returns a DefaultAudioSink built with boostProcessor, so the same instance held
        // by this fragment receives every later gain update.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity) {
            @Override
            protected AudioSink buildAudioSink(
                    Context context,
                    boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams,
                    boolean enableOffload) {
                return new DefaultAudioSink(
                        AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES,
                        new AudioProcessor[] { boostProcessor});
            }
        };


        // Built in onCreate, before any view exists, and released in onDestroy.
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(activity, renderersFactory);
        builder.setTrackSelector(new DefaultTrackSelector(activity));
        player = builder.build();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("Podcast", "Exception.", error);
            }

            @Override
            public void onPlaybackStateChanged(int state) {

                // Length is known only once ready, so getDuration and the length label stay at
                // their old values until then.
                if(state == Player.STATE_READY){
                    duration = (int) player.getDuration();
                    lengthText.setText(DurationFormat.format(duration));


                }
            }
        });


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_podcast, container, false);

        addFeedButton = root.findViewById(R.id.add_feed);
        addFeedButton.setOnClickListener(this::onAddFeedClicked);

        refreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        // The first layout reloads the feed grid; the second refreshes the opened feed from its
        // source.
        refreshLayout.setOnRefreshListener(this::reloadFeeds);

        SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout_2);
        swipeRefreshLayout.setOnRefreshListener(() -> onSwipeRefresh(swipeRefreshLayout));

        feedGrid = root.findViewById(R.id.feed_grid);
        // Four feeds per row.
        feedGrid.setLayoutManager(new GridLayoutManager(activity, 4));

        feedAdapter = new FeedAdapter(activity, feedProvider, this::openFeed);
        feedGrid.setAdapter(feedAdapter);
        registerForContextMenu(feedGrid);

        itemsView = root.findViewById(R.id.feed_items_view);

        itemsView.setLayoutManager(new LinearLayoutManager(activity));

        // Uses the activity's recycled view pool, so item views can be reused across lists that
        // share it.
        itemsView.setRecycledViewPool(activity.getRecycledViewPool());

        // A tap only records the item; playback starts when the play button is pressed.
        itemAdapter = new ItemAdapter(activity, this::selectItem);
        itemsView.setAdapter(itemAdapter);

        itemsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        seekBar = root.findViewById(R.id.seek_bar_player);
        positionText = root.findViewById(R.id.text_view_position);
        lengthText = root.findViewById(R.id.text_view_length);
        reverseButton = root.findViewById(R.id.button_reverse);
        playStopButton = root.findViewById(R.id.button_play_stop);
        fastForwardButton = root.findViewById(R.id.button_ff);
        setupListeners();
        loadingBar = root.findViewById(R.id.progLoading);

        return root;
    }
    /**
     * When boost is turned off during play, the player is paused and the flag cleared. Turning it
     * on does not resume playback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostStatusChanged(BoostStatusEvent event) {
        if (playing && !event.enabled) {
            playing = false;
            setPlayerPlaying(playing);
            itemAdapter.notifyDataSetChanged();
        }
        updatePlayButton();

    }
    /**
     * Swaps each matching episode for its updated copy at the same index and rebinds that row.
     * Episodes not in the opened feed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedItemEvent(FeedItemsEvent event) {
        if(selectedFeed != null && selectedFeed.getItems() != null) {
            for (int i = 0, len = event.items.size(); i < len; i++) {
                FeedItem item = event.items.get(i);
                int position = FeedItemUtil.indexOfItemId(selectedFeed.getItems(), item.getId());

                if (position >= 0) {
                    selectedFeed.getItems().remove(position);
                    selectedFeed.getItems().add(position, item);
                    itemAdapter.notifyItemChanged(position);
                }
            }
        }


    }

    /**
     * Any change to the feed set reloads the whole grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedListChanged(FeedListChangedEvent event) {
        loadFeeds();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedUpdated(FeedUpdatedEvent event) {
        Log.d("FragmentPodcast", "onEvent() called with: event = [" + event + "]");

        // Reloads the opened feed only when the updated feed is the one shown.
        if (openedFeedId == event.feedId) {
            onFeedOpened(openedFeedId);
        }
    }
    /**
     * Stops the timer so no further UI posts are made, then stops and releases the player.
     */
    @Override
    public void onDestroy() {
        // The position timer and the player are released before the superclass call.
        if (positionTimer != null) {
            positionTimer.cancel();
        }
        player.stop();
        player.release();
        super.onDestroy();
    }
}
