/*
 * Polls a recently-played feed for seven stations and hands each station's newest entry to a
 * listener, with each station scheduled on its own. start posts one runnable per station to a
 * Handler. Each runnable makes an asynchronous Retrofit call through the service, and the callback
 * reports the entry and posts the same runnable again after a delay. The delay is the time left
 * until the current entry ends, or a fixed 30 or 60 seconds when that cannot be used. stop uses
 * the shared call fields and runnables to cancel requests in flight and drop pending polls, which
 * ends every chain.
 */
package com.quavaren.encouragingradio.stations;

import android.os.Handler;

import com.quavaren.encouragingradio.data.RecentlyPlayedFeed;
import com.quavaren.encouragingradio.data.service.RecentlyPlayedService;
import com.quavaren.encouragingradio.util.Formatter;
import com.quavaren.encouragingradio.util.RandomNumGenerator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every station follows the same pattern: one runnable, one Call field and one fetch method. A
 * fetch only ever cancels its own station's request, so the stations' polls do not interfere with
 * each other.
 */
class StationsRecentlyPlayedManager {
    /**
     * Delay of 30,000 ms, used when the latest entry's computed end time has already passed.
     */
    private static final long POST_DELAY_SHORT = 30 * 1000L;
    /**
     * Delay of 60,000 ms, used in every case where no end time is available: an unsuccessful
     * response, no entry, a null start timestamp or a request that failed without being cancelled.
     */
    private static final long POST_DELAY_LONG = 60 * 1000L;

    /**
     * The no-argument constructor binds the Handler to the Looper of the thread that constructs
     * this manager, so every posted runnable runs on that thread.
     */
    private final Handler _handler = new Handler();
    /**
     * Supplies a fresh Call for each fetch, because a Retrofit Call can be enqueued only once.
     */
    private final RecentlyPlayedService _service;
    /**
     * Receives each station's entry from the success path of that station's callback.
     */
    private final OnStationsCurrentlyPlayingListener _listener;
    /**
     * The runnables are kept in fields rather than created per post, so that removeCallbacks in
     * stop matches the exact instances that were posted.
     */
    private final Runnable _spiritRunnable;
    private final Runnable _walkRunnable;
    private final Runnable _wcqrRunnable;
    private final Runnable _joyRunnable;
    private final Runnable _perRunnable;
    private final Runnable _positiveRunnable;
    private final Runnable _theGiftRunnable;

    /**
     * Holds a station's request while it is in flight, or null when none is. It is set before
     * enqueue and cleared by a response or by a failure that was not caused by cancel.
     */
    private Call<RecentlyPlayedFeed> _spiritCall;
    private Call<RecentlyPlayedFeed> _walkCall;
    private Call<RecentlyPlayedFeed> _wcqrCall;
    private Call<RecentlyPlayedFeed> _joyCall;
    private Call<RecentlyPlayedFeed> _perCall;
    private Call<RecentlyPlayedFeed> _positiveCall;
    private Call<RecentlyPlayedFeed> _theGiftCall;

    /**
     * Builds one runnable per station whose only job is to start that station's fetch. Nothing is
     * posted until start is called.
     */
    StationsRecentlyPlayedManager(RecentlyPlayedService service, OnStationsCurrentlyPlayingListener listener) {
        _service = service;
        _listener = listener;
        _spiritRunnable = new Runnable() {
            @Override
            public void run() {
                getSpiritLatestEntry();
            }
        };
        _walkRunnable = new Runnable() {
            @Override
            public void run() {
                getWalkLatestEntry();
            }
        };
        _wcqrRunnable = new Runnable() {
            @Override
            public void run() {
                getWcqrLatestEntry();
            }
        };
        _joyRunnable = new Runnable() {
            @Override
            public void run() {
                getJoyLatestEntry();
            }
        };
        _perRunnable = new Runnable() {
            @Override
            public void run() {
                getPerLatestEntry();
            }
        };
        _positiveRunnable = new Runnable() {
            @Override
            public void run() {
                getPositiveLatestEntry();
            }
        };
        _theGiftRunnable = new Runnable() {
            @Override
            public void run() {
                getTheGiftLatestEntry();
            }
        };
    }

    /**
     * Posts each station's first fetch with no delay, in the order listed. After that, each
     * station reschedules itself from its own callback.
     */
    void start() {
        _handler.post(_wcqrRunnable);
        _handler.post(_spiritRunnable);
        _handler.post(_walkRunnable);
        _handler.post(_joyRunnable);
        _handler.post(_perRunnable);
        _handler.post(_positiveRunnable);
        _handler.post(_theGiftRunnable);
    }

    /**
     * Stopping takes both halves because a station may be waiting on the network or on the
     * Handler. Cancelling a call sends its callback into the cancelled branch of onFailure, which
     * does not reschedule. removeCallbacks drops any fetch that is waiting out its delay.
     */
    void stop() {
        if (_wcqrCall != null) {
            _wcqrCall.cancel();
        }
        if (_spiritCall != null) {
            _spiritCall.cancel();
        }
        if (_walkCall != null) {
            _walkCall.cancel();
        }
        if (_joyCall != null) {
            _joyCall.cancel();
        }
        if (_perCall != null) {
            _perCall.cancel();
        }
        if (_positiveCall != null) {
            _positiveCall.cancel();
        }
        if (_theGiftCall != null) {
            _theGiftCall.cancel();
        }
        _handler.removeCallbacks(_wcqrRunnable);
        _handler.removeCallbacks(_spiritRunnable);
        _handler.removeCallbacks(_walkRunnable);
        _handler.removeCallbacks(_joyRunnable);
        _handler.removeCallbacks(_perRunnable);
        _handler.removeCallbacks(_positiveRunnable);
        _handler.removeCallbacks(_theGiftRunnable);
    }

    /**
     * Fetches the spirit station's feed and schedules the next fetch from the result. For example,
     * a start time of 1,000,000 ms with a duration of 180,000 gives an end time of 1,180,000. At a
     * current time of 1,100,000, the next poll is posted 80,000 ms later. At 1,200,000 the end has
     * passed, so POST_DELAY_SHORT is used.
     */
    private void getSpiritLatestEntry() {
        // Cancels any request still in flight before replacing it, so at most one request per
        // station is outstanding. The cancelled request ends in onFailure without rescheduling.
        if (_spiritCall != null) {
            _spiritCall.cancel();
        }

        // A new Call object is taken for every poll and stored before enqueue, so stop can cancel
        // it even before its callback runs.
        _spiritCall = _service.getSpiritRecentlyPlayed();
        _spiritCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                // Cleared first, so a later stop or fetch finds no finished request to cancel.
                _spiritCall = null;
                // A response that is not successful gets no short retry; it falls through to the
                // 60-second delay below.
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    if (item == null) {
                        _handler.postDelayed(_spiritRunnable, POST_DELAY_LONG);
                    } else {
                        // The listener is called on every successful poll that has an entry, even
                        // when it is the same entry as last time; no comparison is made here.
                        _listener.onSpiritDataChange(item);

                        // A null result leaves the end time unknown, so the long delay is used
                        // instead.
                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            // The duration is added straight onto the start timestamp, so both
                            // must be in milliseconds, the unit of System.currentTimeMillis, for
                            // the comparison below to hold.
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_spiritRunnable, POST_DELAY_SHORT);
                            } else {
                                // The delay runs to the entry's computed end, so the next poll
                                // lands when this entry should have finished.
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_spiritRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_spiritRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_spiritRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                // A cancelled call is left alone because the field may already hold a newer
                // request started after the cancel. Clearing the field or rescheduling here would
                // allow two requests for one station, or restart polling after stop.
                if (!call.isCanceled()) {
                    _spiritCall = null;
                    _handler.postDelayed(_spiritRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * Same flow as the spirit fetch, for the walk station. It reports the latest entry, then polls
     * again when that entry ends, after 30 seconds if it has already ended, or after 60 seconds
     * when no end time can be worked out.
     */
    private void getWalkLatestEntry() {
        if (_walkCall != null) {
            _walkCall.cancel();
        }

        _walkCall = _service.getWalkRecentlyPlayed();
        _walkCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                _walkCall = null;
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    if (item == null) {
                        _handler.postDelayed(_walkRunnable, POST_DELAY_LONG);
                    } else {
                        _listener.onWalkDataChange(item);

                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            // Same millisecond arithmetic as the spirit station: the start
                            // timestamp plus the duration gives the moment to poll again.
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_walkRunnable, POST_DELAY_SHORT);
                            } else {
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_walkRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_walkRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_walkRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                // Only a failure that was not caused by cancel clears the field and retries after
                // 60 seconds.
                if (!call.isCanceled()) {
                    _walkCall = null;
                    _handler.postDelayed(_walkRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * Same flow for the wcqr station, which start posts first. It reports through
     * onWcqrDataChange.
     */
    private void getWcqrLatestEntry() {
        if (_wcqrCall != null) {
            _wcqrCall.cancel();
        }

        _wcqrCall = _service.getWcqrRecentlyPlayed();
        _wcqrCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                _wcqrCall = null;
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    if (item == null) {
                        _handler.postDelayed(_wcqrRunnable, POST_DELAY_LONG);
                    } else {
                        _listener.onWcqrDataChange(item);

                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            // The end time decides the branch: already past means a 30-second
                            // retry, still ahead means waiting exactly until it.
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_wcqrRunnable, POST_DELAY_SHORT);
                            } else {
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_wcqrRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_wcqrRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_wcqrRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                if (!call.isCanceled()) {
                    _wcqrCall = null;
                    _handler.postDelayed(_wcqrRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * Same flow for the joy station, reporting through onJoyDataChange and rescheduling
     * _joyRunnable.
     */
    private void getJoyLatestEntry() {
        if (_joyCall != null) {
            _joyCall.cancel();
        }

        _joyCall = _service.getJoyRecentlyPlayed();
        _joyCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                _joyCall = null;
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    if (item == null) {
                        _handler.postDelayed(_joyRunnable, POST_DELAY_LONG);
                    } else {
                        _listener.onJoyDataChange(item);

                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_joyRunnable, POST_DELAY_SHORT);
                            } else {
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_joyRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_joyRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_joyRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                // The cancel guard keeps a cancelled joy request from clearing a newer one or
                // restarting polling after stop.
                if (!call.isCanceled()) {
                    _joyCall = null;
                    _handler.postDelayed(_joyRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * Same flow for the per station, reporting through onPerDataChange.
     */
    private void getPerLatestEntry() {
        if (_perCall != null) {
            _perCall.cancel();
        }

        _perCall = _service.getPerRecentlyPlayed();
        _perCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                _perCall = null;
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    // An empty feed is not an error here; it simply retries after 60 seconds.
                    if (item == null) {
                        _handler.postDelayed(_perRunnable, POST_DELAY_LONG);
                    } else {
                        _listener.onPerDataChange(item);

                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_perRunnable, POST_DELAY_SHORT);
                            } else {
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_perRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_perRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_perRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                if (!call.isCanceled()) {
                    _perCall = null;
                    _handler.postDelayed(_perRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * Same flow for the positive station, except that the request takes an argument.
     */
    private void getPositiveLatestEntry() {
        if (_positiveCall != null) {
            _positiveCall.cancel();
        }

        // Unlike the five stations above, this request passes a new random number, converted to a
        // string, on every poll. What the service does with it is defined by
        // RecentlyPlayedService.
        _positiveCall = _service.getPositiveRecentlyPlayed(String.valueOf(RandomNumGenerator.randNum()));
        _positiveCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                _positiveCall = null;
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    if (item == null) {
                        _handler.postDelayed(_positiveRunnable, POST_DELAY_LONG);
                    } else {
                        _listener.onPositiveDataChange(item);

                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_positiveRunnable, POST_DELAY_SHORT);
                            } else {
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_positiveRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_positiveRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_positiveRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                if (!call.isCanceled()) {
                    _positiveCall = null;
                    _handler.postDelayed(_positiveRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * Same flow for the gift station, reporting through onTheGiftDataChange.
     */
    private void getTheGiftLatestEntry() {
        if (_theGiftCall != null) {
            _theGiftCall.cancel();
        }

        // As for the positive station, a fresh random number is generated for each request.
        _theGiftCall = _service.getTheGiftRecentlyPlayed(String.valueOf(RandomNumGenerator.randNum()));
        _theGiftCall.enqueue(new Callback<RecentlyPlayedFeed>() {
            @Override
            public void onResponse(Call<RecentlyPlayedFeed> call, Response<RecentlyPlayedFeed> response) {
                _theGiftCall = null;
                if (response.isSuccessful()) {
                    RecentlyPlayedFeed.Entry item = response.body().getLatestEntry();
                    if (item == null) {
                        _handler.postDelayed(_theGiftRunnable, POST_DELAY_LONG);
                    } else {
                        _listener.onTheGiftDataChange(item);

                        Long startTimestamp = Formatter.fromStringToTimestamp(item.getStartTime());
                        if (startTimestamp != null) {
                            long endTimestamp = startTimestamp + Long.valueOf(item.getDuration());

                            if (endTimestamp < System.currentTimeMillis()) {
                                _handler.postDelayed(_theGiftRunnable, POST_DELAY_SHORT);
                            } else {
                                long delay = endTimestamp - System.currentTimeMillis();
                                _handler.postDelayed(_theGiftRunnable, delay);
                            }
                        } else {
                            _handler.postDelayed(_theGiftRunnable, POST_DELAY_LONG);
                        }
                    }
                } else {
                    _handler.postDelayed(_theGiftRunnable, POST_DELAY_LONG);
                }
            }

            @Override
            public void onFailure(Call<RecentlyPlayedFeed> call, Throwable t) {
                // The same cancel guard as the other stations applies: only a failure that was not
                // caused by cancel clears the field and retries after 60 seconds.
                if (!call.isCanceled()) {
                    _theGiftCall = null;
                    _handler.postDelayed(_theGiftRunnable, POST_DELAY_LONG);
                }
            }
        });
    }

    /**
     * One method per station. Each is called only from that station's onResponse, with a non-null
     * entry, once per successful poll.
     */
    interface OnStationsCurrentlyPlayingListener {
        void onSpiritDataChange(RecentlyPlayedFeed.Entry item);

        void onWalkDataChange(RecentlyPlayedFeed.Entry item);

        void onWcqrDataChange(RecentlyPlayedFeed.Entry item);

        void onJoyDataChange(RecentlyPlayedFeed.Entry item);

        void onPerDataChange(RecentlyPlayedFeed.Entry item);

        void onPositiveDataChange(RecentlyPlayedFeed.Entry item);

        void onTheGiftDataChange(RecentlyPlayedFeed.Entry item);
    }
}
