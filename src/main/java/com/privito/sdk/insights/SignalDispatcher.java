/*
 * Runs insights work on a Loader: load starts the full JobList, while submit wraps one signal in
 * its own SignalLoadable built by LoadableFactory. Each callback treats completion, cancellation
 * and failure the same way, either telling the caller's callback or moving to the next pending
 * signal. DispatcherBuilder creates one HttpClient, one SignalsStorage, one encryptor factory and
 * one main-thread Handler. These are shared between the job list and every signal loadable, and
 * settings left unset are filled from Config.
 */
package com.privito.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privito.sdk.network.Loader;
import com.privito.sdk.network.http.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

class SignalDispatcher {

    /**
     * One loader is shared by load and submit.
     */
    private final Loader loader;
    /**
     * The same JobList instance is passed to the loader on every load call.
     */
    private final JobList jobs;
    private final LoadableFactory loadableFactory;
    /**
     * Signals waiting to be submitted, taken from the head by loadNext.
     */
    private final Deque<Signal> pending = new ArrayDeque<>();


    private SignalDispatcher(Loader loader, JobList jobs, LoadableFactory loadableFactory) {
        this.loader = loader;
        this.jobs = jobs;
        this.loadableFactory = loadableFactory;
    }

    /**
     * With a callback, that callback is the only follow-up; without one, the dispatcher goes on to
     * the next pending signal.
     */
    void load(final Insights.Callback callback) {
        loader.startLoading(jobs, new Loader.Callback() {
            @Override
            public void onLoadCompleted(Loader.Loadable loadable) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    loadNext();
                }
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    loadNext();
                }
            }

            @Override
            public void onLoadError(Loader.Loadable loadable, IOException e) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    loadNext();
                }
            }
        });
    }

    /**
     * Each signal gets a new loadable, and any outcome moves on to the next pending signal.
     */
    void submit(final Signal signal) {
        loader.startLoading(loadableFactory.createLoadable(signal),
                new Loader.Callback() {
                    @Override
                    public void onLoadCompleted(Loader.Loadable loadable) {
                        loadNext();
                    }

                    @Override
                    public void onLoadCanceled(Loader.Loadable loadable) {
                        loadNext();
                    }

                    @Override
                    public void onLoadError(Loader.Loadable loadable, IOException e) {
                        loadNext();
                    }
                });
    }


    /**
     * Takes one signal, whose completion calls this again, so pending signals are submitted one
     * after another; an empty deque does nothing.
     */
    private synchronized void loadNext() {
        if (!pending.isEmpty()) {
            submit(pending.pollFirst());
        }
    }


    /**
     * Holds the dependencies shared by all signal loadables, so submit needs only the signal.
     */
    static final class LoadableFactory {
        private final Context context;
        private final String endpoint;
        private final HttpClient httpClient;
        private final FetcherFactory encoderFactory;
        private final SignalsStorage signalsStorage;
        private final Handler handler;

        private LoadableFactory(Context context, String endpoint, HttpClient httpClient, FetcherFactory encoderFactory, SignalsStorage signalsStorage, Handler handler) {
            this.context = context;
            this.endpoint = endpoint;
            this.httpClient = httpClient;
            this.encoderFactory = encoderFactory;
            this.signalsStorage = signalsStorage;
            this.handler = handler;
        }

        final SignalLoadable createLoadable(Signal signal) {
            return new SignalLoadable(context, signal, endpoint, httpClient, encoderFactory, signalsStorage, handler);
        }
    }

    /**
     * Fields left null are filled in build: settings come from the config, and collaborators are
     * newly created.
     */
    static class DispatcherBuilder {

        private String name;
        private String endpoint;
        private Integer timeout;
        private File storageDir;

        private Config config;
        private JobList jobs;
        private Loader loader;
        private Handler handler;
        private LoadableFactory loadableFactory;


        DispatcherBuilder setConfig(Config config) {
            this.config = config;
            return this;
        }

        SignalDispatcher build(Context context) {
            if (config == null) {
                // Without setConfig, the default Config is used.
                config = new Config.Builder().build();
            }
            if (name == null) {
                name = config.name;
            }
            if (endpoint == null) {
                endpoint = config.endpoint;
            }
            if (timeout == null) {
                timeout = config.timeout;
            }
            if (storageDir == null) {
                storageDir = config.storageDir;
            }

            // Created once per build and shared by the job list and the loadable factory, so both
            // use the same storage and client.
            FetcherFactory encoderFactory = new RsaEncryptorFactory();
            SignalsStorage signalsStorage = new SignalsStorage(context, storageDir);
            HttpClient httpClient = new HttpClient(timeout);
            if (handler == null) {
                // Handler on the main looper, passed to each InsightsRefresher.
                handler = new Handler(Looper.getMainLooper());
            }

            if (loader == null) {
                loader = new Loader(name);
            }
            if (jobs == null) {
                jobs = new JobList(context, endpoint, httpClient, encoderFactory, signalsStorage, handler);
            }
            if (loadableFactory == null) {
                loadableFactory = new LoadableFactory(context, endpoint, httpClient, encoderFactory, signalsStorage, handler);
            }
            return new SignalDispatcher(loader, jobs, loadableFactory);
        }
    }
}
