package unnamed;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.MediaSession.QueueItem;
import android.media.session.PlaybackState;
import android.media.session.PlaybackState.CustomAction;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mdmt.sabp.F;
import mdmt.sabp.B;
import mdmt.sabp.N;
import mdmt.sabp.R;

public final class PlaybackController extends EventLoop implements AudioManager.OnAudioFocusChangeListener {

	public static PlaybackController instance;

	public Path path;
	public Matrix matrix;
	public TextBuilder textBuilder;
	public DisplayMetrics displayMetrics;

	public String coverUri;
	public NavItem    lastCoverSource;
	public ByteWriter coverCache;
	public ExtensionComparator coverLoader;
	public NativeBufferInputStream bitmapProcessor;

	public volatile MediaSession session;
	public NotificationManager notificationManager;

	public Chapter currentSource;
	public Segment currentItem;
	public Segment[] queue;

	public B noisyReceiver;
	public IntentFilter noisyFilter;
	// 0 playing; below 3 a notification is shown; below 4 the session is active; 5 nothing loaded
	public int playState;
	public int pauseDelay;
	public boolean keyguardAware;

	public PowerManager.WakeLock wakeLock;
		public AudioManager audioManager;
		public AudioFocusRequest focusRequest;

	public ComponentName widgetComponent;
	public ComponentName compactWidgetComponent;
	public AppWidgetManager widgetManager;

	public boolean textDirty;
	public boolean foreground;
	public String  lastText;
	public boolean noisyRegistered;
	public boolean foregroundShown;
	public PendingIntent[] actionIntents;

	public Segment lastItem;
	public Segment[] lastQueue;
	public CustomAction[] customActions;

	public Bitmap   placeholderCover;
	public final Bitmap[] coverBitmaps = new Bitmap[4];

	@Override
	public final void onStart() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		Context context = AppRuntime.appContext;
		context.sendBroadcast(new Intent("mdmt.sabp.0").setPackage("mdmt.sabp.free"));

		IntentFilter noisyFilter = this.noisyFilter = new IntentFilter();
				noisyFilter.setPriority(999);
				noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				noisyFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		this.noisyReceiver = new B();

		new TimeChangeReceiver(context);

		final int level = Build.VERSION.SDK_INT;

		IntentFilter mediaFilter = new IntentFilter();
			mediaFilter.addDataScheme("file");
			mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		context.registerReceiver(new TimeChangeReceiver(1), mediaFilter);

		final PendingIntent[] actions = this.actionIntents = new PendingIntent[12];
		TextBuilder builder = textBuilder = new TextBuilder(64);
		Intent intent = new Intent();

		intent.setComponent(AppRuntime.buildComponentName('N', builder));
		final int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		for (int i=0; i<=10; ++i) {
			intent.putExtra("0", i);
			actions[i] = PendingIntent.getService(context, i, intent, flags);
		}

		intent = new Intent();
		intent.setComponent(AppRuntime.buildComponentName('A', builder));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		final PendingIntent sessionActivity = actions[11] = PendingIntent.getActivity(context, 0, intent, flags);

		widgetComponent = AppRuntime.buildComponentName('B', builder);
		compactWidgetComponent = AppRuntime.buildComponentName('Y', builder);
		widgetManager = AppWidgetManager.getInstance(context);

		PowerManager.WakeLock wakeLock = AppRuntime.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sabp:main");
			wakeLock.setReferenceCounted(false);
		this.wakeLock = wakeLock;

		intent = new Intent(Intent.ACTION_MEDIA_BUTTON); intent.setComponent(widgetComponent);
		final PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		MediaSession session = new MediaSession(context, "mdmt.sabp");
			// noinspection deprecation
			session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			session.setMediaButtonReceiver(mediaButtonIntent);
			session.setCallback(new PlaybackCallback(), MainMessageHandler.instance);
			session.setSessionActivity(sessionActivity);
		this.session = session;

		Bundle extras = new Bundle(1);
			extras.putBoolean("android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR", true);

		CustomAction[] customActions = new CustomAction[3];
		for (int id=0; id<3; ++id) {
			String action   = (id == 1) ? AppRuntime.resources.getString(R.string.mi_add_bookmark) : null;
			final int label = (id==0) ? R.drawable.al2 : (id==1) ? R.drawable.sp : R.drawable.ar2;

			CustomAction.Builder actionBuilder = new CustomAction.Builder(
						builder.twoDigits(id), (id==0 ? "\u221230" : (id==2 ? "+30" : action)), label
						);
					actionBuilder.setExtras(extras);
			customActions[id] = actionBuilder.build();
		}
		this.customActions = customActions;

		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.path = new Path();
		this.seekButtonIds = new int[] {R.id.btn_seek_1, R.id.btn_seek_2, R.id.btn_seek_3, R.id.btn_seek_4};
		this.matrix = new Matrix();
		this.coverLoader = new ExtensionComparator();

		NotificationManager notificationManager = this.notificationManager =
			(NotificationManager) AppRuntime.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (level >= Build.VERSION_CODES.O) {
			AudioFocusRequest.Builder focusBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
				focusBuilder.setOnAudioFocusChangeListener(this);
				focusBuilder.setAudioAttributes(AppRuntime.createAudioAttributes());
				focusBuilder.setWillPauseWhenDucked(true);
			this.focusRequest = focusBuilder.build();

			NotificationChannel channel = new NotificationChannel(
					"01", AppRuntime.resources.getString(R.string.notif_channel_playback_control), NotificationManager.IMPORTANCE_LOW
					);
				channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}

		lastText = "";
		boolean keyguardAware = (level >= Build.VERSION_CODES.N) &&
				"Xiaomi".equals(Build.MANUFACTURER) &&
				(4 < Build.VERSION.INCREMENTAL.length()) && Build.VERSION.INCREMENTAL.startsWith("V1") && (Build.VERSION.INCREMENTAL.charAt(3) == '.');
		if ((level >= Build.VERSION_CODES.P) && "asus".equals(Build.MANUFACTURER)) keyguardAware = true;
		if (this.keyguardAware = keyguardAware) {
			IntentFilter keyguardFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
				keyguardFilter.addAction(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(new TimeChangeReceiver(2), keyguardFilter);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			placeholderCover = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			ScreenOffReceiver screenReceiver = ScreenOffReceiver.instance = new ScreenOffReceiver();
			IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			context.registerReceiver(screenReceiver, screenFilter);
		}

		this.coverCache = new ByteWriter(8192, 0);
		this.bitmapProcessor = new NativeBufferInputStream();
	}

	@Override
	public final void onMessage(int type, int textOnly, int arg2, Object payload) {
		switch (type) {
			case 0: {
				final boolean next = (textOnly != 0);

				Holder holder   = (Holder) payload;
				currentSource   = (Chapter)   holder.first;
				currentItem     = (Segment)   holder.second;
				this.queue    = (Segment[]) holder.third;
				this.playState  = holder.firstInt;
				this.pauseDelay = holder.secondInt;

				this.displayMetrics = AppRuntime.resources.getDisplayMetrics();

				final PowerManager.WakeLock wakeLock = this.wakeLock;
				final AudioManager audioManager = this.audioManager;

				final int playState = this.playState;

				if (next) {
					updateNotification(true);
					break;
				}

				final int level = Build.VERSION.SDK_INT;

				if (playState == 0) {
					wakeLock.acquire( );
					if (level >= Build.VERSION_CODES.O) {
						audioManager.requestAudioFocus(focusRequest);
					} else {
						audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					}
				} else {
					wakeLock.release(    );
				}

				final boolean registerNoisy = (playState < 4);
				if (noisyRegistered != registerNoisy) {
					if (registerNoisy) AppRuntime.appContext.registerReceiver(noisyReceiver, noisyFilter);
					else AppRuntime.appContext.unregisterReceiver(noisyReceiver);
					noisyRegistered = registerNoisy;
				}

				if (playState < 3) {
					updateNotification(false);
				} else {
					if (foregroundShown) updateForeground(2, null);
					if (playState >= 4) {
						if (level >= Build.VERSION_CODES.O) {
							audioManager.abandonAudioFocusRequest(focusRequest);
						} else {
							audioManager.abandonAudioFocus(this);
						}
					}
				}

				final int[] widgetIds        = this.widgetManager.getAppWidgetIds(this.widgetComponent);
				final int[] compactWidgetIds = this.widgetManager.getAppWidgetIds(this.compactWidgetComponent);
				boolean hasWidget = (widgetIds.length > 0), hasCompactWidget = (compactWidgetIds.length > 0);

				if (hasWidget || hasCompactWidget) {
					final NavItem item = this.currentSource;
					final PendingIntent[]    actions = this.actionIntents;
					final PendingIntent openProgram = actions[11];
					if (item == null) {
						RemoteViews view = new RemoteViews("mdmt.sabp", R.layout.widget_empty);
							view.setOnClickPendingIntent(R.id.root_view, openProgram);
						if (hasWidget)        widgetManager.updateAppWidget(widgetComponent, view);
						if (hasCompactWidget) widgetManager.updateAppWidget(compactWidgetComponent, view);
					} else {
						final int iconType = (this.playState == 0) ? 4 : 5;
						final Bitmap actionPlayPause = createButtonBitmap(iconType);

						final PendingIntent startPause = actions[4];
						for (int mid = 0; mid<2; ++mid) {
							if (mid == 0 && !hasWidget)         continue;
							if (mid == 1 && !hasCompactWidget)  break;
							final int layout = (mid == 0) ? R.layout.widget_4_1 : R.layout.widget_4_2;
							RemoteViews view = new RemoteViews("mdmt.sabp", layout);

							final TextBuilder builder = textBuilder;
							final int[] values = MenuOption.values;
							int actionId;

							if (layout == R.layout.widget_4_1) {
								actionId = 5; arg2 = 25;
							} else {
								Bitmap cover = loadCover(2);
								view.setImageViewBitmap(R.id.cover, cover);
								view.setInt(R.id.cover, "setVisibility", (cover == null) ? View.GONE : View.VISIBLE);

								view.setOnClickPendingIntent(R.id.btn_seek_2, actions[7]);
								view.setTextViewText(R.id.btn_seek_2, builder.formatCommand(values[27], false));

								actionId = 6; arg2 = 26;
							}

							view.setOnClickPendingIntent(R.id.btn_seek_1, actions[actionId]);
							view.setTextViewText(R.id.btn_seek_1, builder.formatCommand(values[arg2], false));

							view.setOnClickPendingIntent(R.id.root_view, openProgram);
							view.setOnClickPendingIntent(R.id.btn_start_pause, startPause);
							view.setImageViewBitmap(R.id.btn_start_pause, actionPlayPause);
							view.setTextViewText(R.id.ac_name, item.key);
							view.setTextViewText(R.id.aci_name, currentItem == null ? null : currentItem.key);

							widgetManager.updateAppWidget((mid == 0) ? widgetComponent : compactWidgetComponent, view);
						}
					}
				}

				if (playState < 4) {
					final Chapter parent = currentSource;
					final String title = parent.getTitle();
					final Segment item = currentItem;
					final long pos = item.offset;
					final long dur = item.length;
					final float speed = AudioPlayer.toPlaybackSpeed(parent.speed);
					final boolean playing = (playState == 0);
					final MediaSession session = this.session;

					final Segment[] queue = this.queue;
					final int count = (queue != null) ? queue.length : 0;
					if (queue != lastQueue) {
						List<QueueItem> list = new ArrayList<>(count);
						for (int id=0; id<count; ++id) {
							final Segment source = queue[id];

							MediaDescription.Builder descriptionBuilder = new MediaDescription.Builder();
								descriptionBuilder.setTitle(source.getTitle());
							list.add(new QueueItem(descriptionBuilder.build(), 0x8000_0000_0000_0000L | (long) id));

							final MethodEntry[] bms = source.bookmarks;
							if (bms != null) {
								final TextBuilder builder = textBuilder;
								final int bookmarkCount = bms.length;

								// the entry labelled "\u0001" is listed first
								int pinnedIndex = -2;
								for (int idx=0; idx<bookmarkCount; ++idx) {
									if ("\u0001".equals(bms[idx].label)) {
										pinnedIndex = idx; break;
									}
								}

								for (int bm_index = -1; bm_index < bookmarkCount; ++bm_index) {
									if (bm_index == pinnedIndex) continue;

									int idx = (bm_index < 0) ? pinnedIndex : bm_index;
									if (idx < 0) continue;

									MethodEntry entry = bms[idx];

									String entryName = entry.key;
									if (entryName == null) {
										entry.write(builder);
										entryName = entry.key;
									}

									MediaDescription.Builder trackBuilder = new MediaDescription.Builder();
										builder.appendString("— ");
										builder.appendString(entryName);
										trackBuilder.setTitle(builder.toStringAndReset());

									list.add(new QueueItem(
											trackBuilder.build(), 0x4000_0000_0000_0000L | (long) idx << 32 | (long) id
									));
								}
							}
						}

						session.setQueue(list);
						session.setQueueTitle(title);
						lastQueue = queue;
					}

					PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
						stateBuilder.setActions(
								PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
								PlaybackState.ACTION_PLAY_PAUSE |
								PlaybackState.ACTION_SKIP_TO_NEXT |
								PlaybackState.ACTION_SKIP_TO_PREVIOUS |
								PlaybackState.ACTION_SEEK_TO |
								PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
						);
						stateBuilder.setState(
								(playing ?  PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED), pos, speed
						);

					int actId = -1;
					for (int id=0; id<count; ++id) {
						if (queue[id] == item) {
							actId = id;
							break;
						}
					}
					if (actId >= 0) {
						stateBuilder.setActiveQueueItemId(0x8000_0000_0000_0000L | (long) actId);
					}

					for (final CustomAction myAction: customActions) stateBuilder.addCustomAction(myAction);

					session.setPlaybackState(stateBuilder.build());

					if (item != lastItem) {
						MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
							metaBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, item.getTitle());
							metaBuilder.putText(MediaMetadata.METADATA_KEY_ARTIST, title);
							metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
							metaBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, title);

							Bitmap bitmap = loadCover(3);
							if (FlagOption.isFlagSet(0x08) && bitmap != null) {
								metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
							}

							final String coverUri = this.coverUri;
							metaBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, (coverUri != null ? F.buildContentUri("mdmt.sabp.FP", coverUri).toString() : null));

						session.setMetadata(metaBuilder.build());
						lastItem = item;
					}
					session.setActive(true);
				} else {
					MediaSession session = this.session;
					PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
						if (this.playState == 4) {
							stateBuilder.setActions(
									PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
									PlaybackState.ACTION_PLAY_PAUSE |
									PlaybackState.ACTION_SKIP_TO_NEXT |
									PlaybackState.ACTION_SKIP_TO_PREVIOUS |
									PlaybackState.ACTION_SEEK_TO |
									PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
							);
						}
						stateBuilder.setState(PlaybackState.STATE_NONE, 0L, 0.0f);
					session.setPlaybackState(stateBuilder.build());
					session.setMetadata(null);
					session.setQueue(null);
					session.setActive(false);
					lastQueue = null;
					lastItem  = null;
				}

				try {
					Thread.sleep(125);
				} catch (InterruptedException interrupt) { }
				// drop the references until the next update
				displayMetrics = null;
				currentSource = null;
				currentItem = null;
				this.queue = null;
			}
			break;

			case 2: {
				Runtime.getRuntime().exit(0);
			}
			break;
		}
	}

	/**
	 * Draws the given text, or else a pause symbol for type 2 and a play triangle for any other type.
	 */
	public final Icon createIcon(int type, String custom) {
		final float dpRatio = displayMetrics.density;
		final float sizeOut = 32 * dpRatio;
		final float padding = 4 * dpRatio;

		final float size = sizeOut - (padding + padding);
		final Bitmap bitmap = Bitmap.createBitmap((int) sizeOut, (int) sizeOut, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.translate(padding, padding);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);

		if (custom != null) {
			paint.setTextSize(size * 0.8f);

			final Rect rect = new Rect( );
			paint.getTextBounds(custom, 0, custom.length(), rect);

			canvas.drawText(custom,
							(size / 2.0f) - rect.exactCenterX(),
							(size / 2.0f) - rect.exactCenterY(),
							paint
			);
		} else {
			if (type == 2) {
				float s = size * 0.35f;
				canvas.drawRect(0, 0, s, size, paint);
				canvas.drawRect(size - s, 0, size, size, paint);
			} else {
				Path path = this.path;
				path.reset();
				path.moveTo(size * 0.1f, 0);
				path.lineTo(size * 0.925f, size * 0.5f);
				path.lineTo(size * 0.1f, size);
				path.close();
				canvas.drawPath(path, paint);
			}
		}

		return Icon.createWithBitmap(bitmap);
	}

	public final Bitmap loadCover(int size) {
		final Chapter source = this.currentSource;
		final NavItem currentItem = (source != null) ? this.currentItem : null;
		NavItem key = currentItem;

		if (key == null) {
			Arrays.fill(coverBitmaps, null);
			this.lastCoverSource = null;
			this.coverUri        = null;
			return null;
		}

		final boolean fileChapter = source instanceof TypeEntry;
		if (fileChapter) {
			key = source;
		}

		if (key == lastCoverSource) {
			return coverBitmaps[size];
		}

		Arrays.fill(coverBitmaps, null);
		this.coverUri = null;
		this.lastCoverSource = key;

		final ByteWriter buffer = this.coverCache;
		AssetLocation holder = null;

		if (fileChapter) {
			holder = AssetLocation.resolve(buffer, source.path);
		} else {
			holder = AssetLocation.resolve(buffer, ((PathEntry2) currentItem).path);

			// fall back to searching the book's directory
			if (holder == null) {
				holder = DirectoryScanner.findCover(source.path, this.textBuilder,this.coverLoader, buffer);
			}
		}

		Bitmap orig = (holder != null ? DeviceUtils.decodeSampled(holder, 0, 0, this.bitmapProcessor) : null);
		if (orig == null) {return null;}

		final Matrix matrix = this.matrix;
		final DisplayMetrics metrics = AppRuntime.resources.getDisplayMetrics();
		Bitmap scaled = DeleteOrLoadTask.scaleBitmap(orig, true, metrics.widthPixels, metrics.heightPixels, matrix);

		if (scaled == null) {
			return null;
		}

		this.coverBitmaps[3] = scaled;
		this.coverUri = holder.source.path;

		MainMessageHandler.postWithArg(6, source);

		for (int id=0; id<3; ++id) {
			int dpSize = (id == 0) ? 64 : (id == 1) ? 100 : 200;
				dpSize = (int) (dpSize * displayMetrics.density);
			coverBitmaps[id] = DeleteOrLoadTask.scaleBitmap(scaled, false, dpSize, dpSize, matrix);
		}

		return coverBitmaps[size];
	}

	/**
	 * Draws button icon 0 to 6.
	 */
	public final Bitmap createButtonBitmap(int id) {
		final int size;
		switch(id) {
			case 0:
			case 1:
			case 3:
			case 5: size = 24; break;
			case 2:
			case 4: size = 22; break;
			case 6: size = 16; break;
			default:size = 0;
		}

		final float dpRatio = displayMetrics.density;
		final int width  = (size != 0) ? (int)(size * dpRatio) : (int)(0 * dpRatio);
		final int height = width;

		int fore;
		switch(id) {
			case 0:
			case 1: fore = Color.WHITE; break;
			case 2:
			case 3:
			case 6: fore = Palette.colors[13]; break;
			case 4:
			case 5: fore = 0xFFDDDDDD; break;
			default:fore = Palette.colors[13];
		}

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width, height);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fore);

		switch (id) {
			case 0: {
				float part_3 = (float) width / 3.0f;
				float left   = ((float)width - (part_3 * 2.0f)) / 2.0f;
				float top = left, right = part_3 * 2.0f + left, bottom = right;

				canvas.drawRect(left, top, left + (part_3 * 0.75f), bottom, paint);
				canvas.drawRect(right - (part_3 * 0.75f), top, right, bottom, paint);
			} break;

			case 1: {
				float step = ((float) width) / 24.0f;
				float x = step * (24.0f - 19.0f), y = step * 3.0f;
				Path path = this.path;
					path.reset();
					path.moveTo(x, y);
					path.lineTo(step * (24.0f - 3.0f), step * 12.0f);
					path.lineTo(x, step * (24.0f - 3.0f));
					path.lineTo(x, y);
				canvas.drawPath(path, paint);
			} break;

			case 2:
			case 4: {
				float s = width * 0.35f;
				float l = width - s;
				canvas.drawRect(0, 0, s, width, paint);
				canvas.drawRect(l, 0, width, width, paint);
			} break;

			case 3:
			case 5: {
				Path path = this.path;
				path.reset();
				path.moveTo(width * 0.1f, 0);
				path.lineTo(width * 0.925f, width * 0.5f);
				path.lineTo(width * 0.1f, width);
				path.close();
				canvas.drawPath(path, paint);
			} break;

			case 6: {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth((float) width / 8.0f);
				canvas.drawLine(0, 0, width, width, paint);
				canvas.drawLine(width, 0, 0, width, paint);
			} break;
		}

		return bitmap;
	}

	public final void updateForeground(int action, Notification notif) {
		final NotificationManager notificationManager = this.notificationManager;

		try {
			synchronized(N.class) {
				Service service = N.instance;
				if (service == null) {
					this.foreground = false;
				}

				if (action == 0) {
					if (this.foreground) {
						notificationManager.notify(1, notif);
						return;
					}

					if (service == null) {
						TextBuilder builder = this.textBuilder;
						Intent intent = new Intent(); intent.setComponent(AppRuntime.buildComponentName('N', builder));

						Context context = AppRuntime.appContext;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(intent);
						} else {
							context.startService(intent);
						}

						long time = SystemClock.elapsedRealtime();

						// wait up to a second for the service to come up
						do {
							try {
								N.class.wait(1000);
							} catch (InterruptedException interrupt) { }

							service = N.instance;
							if (service != null) {
								service.startForeground(1, notif);
								this.foreground = true;
								break;
							}
						} while (!DeviceUtils.isExpired(1000, time));
						return;
					}

						service.startForeground(1, notif);
							this.foreground = true;
				} else if (action == 1) {
					if (this.foreground) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							service.stopForeground(Service.STOP_FOREGROUND_DETACH);
						} else {
							service.stopForeground(false);
						}
						this.foreground = false;
					}

					notificationManager.notify(1, notif);
				} else {
					if (this.foreground) {
						service.stopForeground(true);
						this.foreground = false;
					} else {
						notificationManager.cancel(1);
					}
				}
			}
		} catch(IllegalStateException ex) {
			if ("android.app.ForegroundServiceStartNotAllowedException".equals(ex.getClass().getName())) {
				return;
			}
			throw ex;
		}
	}

	public int[] seekButtonIds;
	public final void updateNotification(boolean forceUpdate) {
		final boolean playing = (this.playState == 0);
		final boolean skip = ((this.playState >= 3) || (!playing && this.textDirty));
		if (skip) {return;}

		final String oldText = this.lastText;
		final Resources resources = AppRuntime.resources;

		int remaining = this.pauseDelay;
		String text = this.currentSource.key;
		// prefix the name with the delayed-pause countdown
		if (remaining >= 0 && playing) {
			remaining /= 1000;
			TextBuilder builder = this.textBuilder;

			builder.appendString(AppRuntime.appContext.getString(R.string.delayed_pause_short));
			builder.appendChar(' ');

			int unit;
			if (remaining <= 60) {
				builder.appendString("<1");
				unit = 6; // minutes
			} else {
				int value;
				if (remaining > 59940) {
					unit = 7; // hours
					value = remaining / 3600;
					if ((remaining % 3600) != 0) ++value;
				} else {
					unit = 6; // minutes
					value = remaining / 60;
					if ((remaining % 60) != 0) ++value;
				}
				builder.appendInt(value);
			}

			builder.appendUnit(unit);

			builder.appendString(" :: ");
			builder.appendString(text);
			text = builder.toStringAndReset();
		}

		if (forceUpdate && text.equals(oldText)) return;
		this.lastText = text;
		this.textDirty = false;

		final Context context = AppRuntime.appContext;
		final int level = Build.VERSION.SDK_INT;

		boolean privacy = false;
			if (level >= Build.VERSION_CODES.S) privacy = true;
			else if (level >= Build.VERSION_CODES.M) privacy = FlagOption.isFlagSet(0x10);
			if (!privacy && this.keyguardAware) {
				privacy = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
			}

		final int[] colors = Palette.colors;
		final int foreColorPrimary = colors[13];

		final PendingIntent[] actions = this.actionIntents;
		final PendingIntent startPause = actions[4];

		RemoteViews notifView      = new RemoteViews("mdmt.sabp", R.layout.notif_small );
		Bitmap      notifCover     = loadCover(1);
		final int   coverVisibility= (notifCover != null) ? View.VISIBLE : View.GONE;
		RemoteViews notifViewBig   = new RemoteViews("mdmt.sabp", (notifCover != null) ? R.layout.notif_big : R.layout.notif_big_no_cover);

		if (!privacy) {
			if (coverVisibility == View.VISIBLE) {
				notifViewBig.setImageViewBitmap(R.id.cover, notifCover);
				notifView.setImageViewBitmap(R.id.cover, loadCover(0));
			}
			notifView.setInt(R.id.cover, "setVisibility", coverVisibility);

			final int[] seekButtonIds = this.seekButtonIds;
			int color = colors[13];
			TextBuilder builder = textBuilder;
			int[] values = MenuOption.values;

			int buttonIndex= 0;
			int labelIndex = 4;
			for (int id= 0; id<4; ++id ,++labelIndex ,++buttonIndex) {
				final int buttonId = seekButtonIds[id];
					notifViewBig.setInt(buttonId, "setTextColor", color);
					notifViewBig.setTextViewText(buttonId, builder.formatCommand(values[labelIndex], false));
					notifViewBig.setOnClickPendingIntent(buttonId, actions[buttonIndex]);
					if (AppRuntime.accessibilityEnabled) {
						notifViewBig.setContentDescription(buttonId, StepButton.formatStep(labelIndex, builder));
					}
			}

			notifViewBig.setOnClickPendingIntent(R.id.btn_close, actions[9]);

			final int colorBgNotif             = colors[14];
			final int colorDelimiterTranslucent= colors[8];
			final int ACTION_START_PAUSE       = (playing ? 2 : 3);
			final Bitmap bmpStartPause = createButtonBitmap(ACTION_START_PAUSE);
			final Bitmap bmpStop       = createButtonBitmap (6);

			RemoteViews view = notifView;
			for (int pass = 0; pass < 2; ++pass) {
				if (pass == 1) view = notifViewBig;

				view.setInt(R.id.root_view, "setBackgroundColor", colorBgNotif);
				view.setInt(R.id.separator_1, "setBackgroundColor", colorDelimiterTranslucent);
				view.setInt(R.id.separator_2, "setBackgroundColor", colorDelimiterTranslucent);
				view.setInt(R.id.ac_name, "setTextColor", foreColorPrimary);
				view.setInt(R.id.aci_name,"setTextColor", foreColorPrimary);
				view.setTextViewText(R.id.ac_name, text);
				view.setTextViewText(R.id.aci_name, this.currentItem.key);
				view.setImageViewBitmap(R.id.btn_start_pause, bmpStartPause);
				if (AppRuntime.accessibilityEnabled) {
					view.setContentDescription(R.id.btn_start_pause, resources.getString(R.string.start_pause));
					view.setContentDescription(R.id.btn_close, resources.getString(R.string.mi_exit));
				}

				view.setOnClickPendingIntent(R.id.btn_start_pause, startPause);
				view.setOnClickPendingIntent(R.id.btn_close, actions[9]);
				view.setImageViewBitmap(R.id.btn_close, bmpStop);
			}

			notifViewBig.setInt(R.id.separator_3, "setBackgroundColor", colorDelimiterTranslucent);
			notifViewBig.setInt(R.id.separator_4, "setBackgroundColor", colorDelimiterTranslucent);
		}

		Notification.Builder notifBuilder;
		if (level >= Build.VERSION_CODES.O) {
			notifBuilder = new Notification.Builder(context, "01");
		} else {
			notifBuilder = new Notification.Builder(context);
		}

		notifBuilder.setContentIntent(actions[11]);

		if (level < Build.VERSION_CODES.O) {
			// noinspection deprecation
			notifBuilder.setPriority(Notification.PRIORITY_MAX);
		}

		notifBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		if (privacy) {
			Notification.MediaStyle style = new Notification.MediaStyle();
				style.setMediaSession(this.session.getSessionToken());
				style.setShowActionsInCompactView(0, 1, 2);
			notifBuilder.setStyle(style);

			boolean doneIntent = false;
			TextBuilder builder = this.textBuilder;

			// two seek actions, start/pause, then two more seek actions
			for (int id=0; id<4; ) {
				final Icon icon;
				final String label;
				final PendingIntent intent;
				if (!doneIntent && id == 2) {
					icon = createIcon(playing ? 2 : 3, null);
					label = resources.getString(R.string.start_pause);
					intent = startPause;
					doneIntent = true;
				} else {
					label = builder.formatCommand(MenuOption.values[4 + id], false);
					icon = createIcon(0, label);
					intent = actions[id];
					++id;
				}

				notifBuilder.addAction(new Notification.Action.Builder(icon, label, intent).build());
			}

			Bitmap bitmap = loadCover(2);
			notifBuilder.setLargeIcon((bitmap != null) ? bitmap : this.placeholderCover);
			notifBuilder.setContentTitle(this.currentItem.key);
			notifBuilder.setContentText(text);

			if (level >= Build.VERSION_CODES.O) {
				notifBuilder.setColorized(false);
			}
		}

		if (level >= Build.VERSION_CODES.N) {
			notifBuilder.setSmallIcon(Icon.createWithBitmap(createButtonBitmap(playing ? 1 : 0)));
			if (!privacy) {
				notifBuilder.setCustomContentView(notifView);
				notifBuilder.setCustomBigContentView(notifViewBig);
			}
		}

		if (level < Build.VERSION_CODES.N) {
			notifBuilder.setSmallIcon(playing ? R.drawable.s : R.drawable.p);
		}

		final Notification notification = notifBuilder.build( );

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !privacy) {
			notification.contentView    = notifView;
			notification.bigContentView = notifViewBig;
		}
		notification.deleteIntent = actions[10];

		final int foregroundAction = (!playing && privacy) ?
				1 :
				0; // 前台服务

		updateForeground(foregroundAction, notification);
		this.foregroundShown = true;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		PlaybackSession current = PlaybackSession.current;
		if (current == null) return;

		if (focusChange < 0) {
			if (PlaybackSession.playing) {
				int reason;
				switch (focusChange) {
					case AudioManager.AUDIOFOCUS_LOSS: reason = 20; break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: reason = 6; break;
					default: reason = 15; break;
				}
				current.onStateChange(reason);
			}
		} else {
			if ((focusChange == AudioManager.AUDIOFOCUS_GAIN)) {
				if (PlaybackSession.isInState(20)
				||  PlaybackSession.isInState(6)
				||  PlaybackSession.isInState(15)
				) {
					current.replay();
				}
			}
		}
	}

	public static void sendUpdate(int delta, boolean state) {
		final Chapter source= PlaybackSession.currentBook;
		Segment song  = null;
		Segment[] queue = null;

		int playState = 5;
		if (source != null) {
			song  = source.currentEntry;
			queue = PlaybackSession.current.getItems();
			if (song != null) {
				if (PlaybackSession.playing) {
					playState = 0;
				} else {
					final int sessionState = PlaybackSession.state;
					if (sessionState == 0)       playState = 3;
					else if (sessionState == 1)  playState = 1;
					else if (sessionState <= 32) playState = 2;
					else                         playState = 4;
				}
			}
		}

		if (state && playState != 0) return;
		Holder holder = new Holder();
			holder.first = source;
			holder.second= song;
			holder.third = queue;
			holder.firstInt = playState;
			holder.secondInt= delta;
		PlaybackController ins = instance;

		try {
			if (!state) {
				ins.compact();
			}
			ins.enqueue(0, state ? 1 : 0, 0, holder);
		} catch (Exception ex) {
			DeviceUtils.reportError(ex);
		}
	}

	public static void refresh() {
		PlaybackController.sendUpdate( DeviceUtils.minimumDelay(), false);
	}

}
