/*
 * Binds the rows of a feed list on top of SimpleAdapter. The base binding calls setViewImage,
 * which tags each ImageView with its image URL and fills it from the in-memory maps, from the feed
 * item or from a background ImageDownloadTask. getView then reads that tag back to find the row's
 * RSSItem and sets up the row's text, marks and click handlers. Downloaded pictures are kept in
 * mapHead or mapImg and on the feed item, so a row bound again is filled without a new request.
 * For live data, finished downloads also schedule delayed writes of the feed. Tapping a picture
 * loads a larger version on a worker thread and passes it through iHandler to a dialog, and wall
 * rows get accept and ignore actions that confirm with the picture and report the choice to the
 * site.
 */
package com.ralronex.aReader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronex.R;

import java.util.Collections;
import java.util.HashMap;

import java.util.List;
import java.util.Map;

public class syncSimpleAdapter extends SimpleAdapter {
	Context ctx;
	RSSFeed feedAda;
	/**
	 * Picture quality used while on Wi-Fi; off Wi-Fi the task takes the settings value instead.
	 * The task handles the values 0 to 3, and any other value loads no picture.
	 */
	int Img_Q = 1;
	/**
	 * When true, placeholders and default bitmaps stand in for pictures that are missing or
	 * failed.
	 */
	boolean needDefault;
	syncSimpleAdapter adapter;
	String sFeedName = "";
	/**
	 * Successful picture loads since the last feed write; iCompletedCount_Total grows by this
	 * count at each write.
	 */
	int iCompletedCount = 0;
	int iCompletedCount_Total = 0;
	int iRunning = 0; // picture downloads started and not finished
	boolean bCached = false;
	/**
	 * When true, onPostExecute never schedules a feed write.
	 */
	boolean isCacheData = true;
	int iHeight = 0;
	int iWidth = 0;
	// filled by the download tasks' threads and read on the UI thread
	Map<String, Bitmap> mapHead = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	Map<String, Bitmap> mapImg = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Written by the worker thread started from a picture tap, before it posts MSG_SUCCESS; the
	 * handler reads it to build the dialog.
	 */
	String img_url="";
	/**
	 * Overwritten on every getView call, so it holds the row bound last; listeners that need their
	 * own row capture a final copy instead.
	 */
	int curPosition = 0;
	Bitmap bmCur;
	ListView lstCur;
	/**
	 * The picture view tapped last; the handler shows its current drawable when the full-size
	 * download returns null.
	 */
	ImageView ivCur;
	Dialog dlgProgress;
	RSSItem item;

	// Shows the full-size image dialog once the background download finishes
	private Handler iHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				Bitmap bitmap;
				// A null obj means the worker got no bitmap, so the picture the row already shows
				// is used instead.
				if (msg.obj == null)
					bitmap = Common.Drawable2Bitmap(ivCur
							.getDrawable());
			    else
					bitmap = (Bitmap) msg.obj;
				
				if (bitmap != null) {
					Dialog dialog = Common
							.getImageDialog(
									ctx,
									bitmap,
									img_url, dlgProgress);
					if (dialog!=null)
						dialog.show();
				}
			}
		}
	};

	public syncSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int ImgQ, RSSFeed feed, String feedName, boolean isCache,
			int bwHeight, boolean needDefaultImage) {
		super(context, data, resource, from, to);
		ctx = context;
		Img_Q = ImgQ;
		feedAda = feed;
		sFeedName = feedName;
		// A cached feed does not need to be written back, so isCache turns the feed writes off.
		isCacheData = isCache;
		iHeight = bwHeight;
		needDefault = needDefaultImage;
		adapter = this;
	}

	/**
	 * Looks up the row's RSSItem from its image tag, then binds the extra widgets that
	 * SimpleAdapter's from/to mapping does not cover.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		curPosition = position;
		RSSItem item = null;
		String img_url_o = "";
		String sUserId = "";
		
		ImageView iv = (ImageView)view.findViewById(R.id.img);
		if (iv != null){
			// The tag holds the image URL that setViewImage set while super.getView bound this
			// row, so this lookup must come after super.getView.
			String sImgUrl=iv.getTag().toString();
			// Matching by URL ties the row to its feed entry even when the list position differs
			// from the feed index.
			item = feedAda.getItemByImgUrl(sImgUrl);
		}

		
		// A match moves curPosition to the item's feed index, so later getItem(curPosition) calls
		// and the "new" mark use that index. With no image view or no match, the list position is
		// used.
		if (item != null)
			curPosition = item.getIndex();
		else
			item = feedAda.getItem(curPosition);
		
		RSSItem itemAda = item;

		if (feedAda != null && itemAda != null)
			img_url_o = itemAda.getImgUrl_O();

		if (feedAda != null && itemAda != null)
			sUserId = itemAda.getLink();

		if (view != null) {
			// ////////////////////////////////////////////////////////////
			// ugc

			TextView tvUgcContent = (TextView) view
					.findViewById(R.id.txt_content);
			if (tvUgcContent != null) {
				String sContent = "";
				if (feedAda != null && itemAda != null)
					sContent = itemAda.getDescription();

				tvUgcContent.setText(Common.fiterStringFromTag(sContent,"<a href").replace("<br>", ""));
			}

			String sImgURL_O = "";
			// With no original URL, sImgURL_O stays empty, so the gif mark below is hidden.
			if (img_url_o.length() > 0) {
				sImgURL_O = Common.getDefault_ImgURL_O(img_url_o, true);
			}

			TextView ivGif = (TextView) view.findViewById(R.id.img_gif);
			// The test ignores case, so a URL ending in ".GIF" also shows the mark.
			if (sImgURL_O.toLowerCase().endsWith(".gif")) {
				if (ivGif != null) {
					ivGif.setVisibility(View.VISIBLE);
				}
			} else {
				if (ivGif != null) {
					ivGif.setVisibility(View.GONE);
				}
			}

			if (iv != null) {
				// Views whose content description is "noclick" open the item's link in a browser
				// rather than the picture viewer.
				if (iv.getContentDescription()
						.toString().equals("noclick")) {
					iv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String sLink = itemAda.getLink();
							String lnk_id = itemAda.getLnk_id();
							try {
								new Thread(new Runnable() {
									public void run() {
										// The click is logged on its own thread so the network
										// call does not hold up the UI thread before the browser
										// opens.
										Common.LogLinkClick(lnk_id, "2");
									}
								}).start();
								Uri uri = Uri.parse(sLink);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								ctx.startActivity(it);
							} catch (Exception ex) {
								System.out
										.println("error iv.setOnClickListener:"
												+ sLink + "," + ex.getMessage());
							}
						}
					});
				} else {
					// Copied into finals because the listener runs later, when the fields this row
					// used may already hold another row's values.
					final String img_url = img_url_o;
					final String img_url_bo = sImgURL_O;
					iv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dlgProgress = Common.getProgressDialog(ctx);
							dlgProgress.show();
							
							// Set before the thread starts so the handler's null fallback reads
							// this row's picture.
							ivCur = iv;
							new Thread(new Runnable() {
								public void run() {
									Bitmap bm = null;
									syncSimpleAdapter.this.img_url = img_url;
									// On Wi-Fi the largest form of the original URL is fetched;
									// otherwise the derived sImgURL_O is fetched through
									// getImageO.
									if (Common.bWIFI) {
										bm = Common.getImage(Common
												.getMaxSizeImageURL(img_url),
												false);
									} else {
										bm = Common.getImageO(img_url_bo, false);
									}
									iHandler.obtainMessage(MSG_SUCCESS, bm)
											.sendToTarget();
								}
							}).start();
						}
					});
				}
			}

			final ImageView ivHead = (ImageView) view
					.findViewById(R.id.img_head);
			if (ivHead != null) {
				final String ugc_uid = sUserId;
				ivHead.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 点击头像处的动作
						if (Common.feedUser == null) {
							Toast.makeText(ctx, R.string.please_login_or_reg,
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(ctx,
									LoginRegActivity.class);
							((Activity) ctx).startActivityForResult(intent, 0);
						} else {
							// A logged-in user tapping their own avatar (their id is the lnk_id of
							// feedUser's first item) gets no action; any other id opens that
							// user's UGC screen.
							if (!ugc_uid.equals(Common.feedUser.getItem(0)
									.getLnk_id())) {
								// 进入目标用户的ugc
								Intent intent = new Intent(ctx,
										UGCActivity.class);
								intent.putExtra("ugc_uid", ugc_uid);
								((Activity) ctx).startActivityForResult(intent,
										0);
							}
						}
					}
				});
			}

			Button btnDownApp = (Button) view.findViewById(R.id.btn_download);
			if (btnDownApp != null) {
				btnDownApp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(ctx, R.string.downloading,
								Toast.LENGTH_SHORT).show();
						// For download rows the pubdate field carries the link that is opened. The
						// row's own item: curPosition is the row bound last.
						String sLink = itemAda.getPubdate();
						Uri uri = Uri.parse(sLink);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						ctx.startActivity(it);
					}
				});
			}
			final TextView txtAccept = (TextView) view
					.findViewById(R.id.txt_accept);
			final TextView txtIgnore = (TextView) view
					.findViewById(R.id.txt_ignore);
			final TextView txtNewNotify = (TextView) view
					.findViewById(R.id.txt_new_notify);

			if (feedAda == null || itemAda == null)
				return view;

			// Read by feed index, so it matches itemAda when the item was found through the image
			// tag; a title of "wall" marks wallpaper request rows.
			final String wlid = feedAda.getItem(curPosition).getTitle();
			final int iPosition = curPosition; // this row's: curPosition is the row bound last
			if (wlid.equals("wall")) {

				if (txtNewNotify != null) {
					// Category "0" marks an unhandled request and shows the new mark.
					if (itemAda.getCategory().equals("0"))
						txtNewNotify.setVisibility(View.VISIBLE);
					else
						txtNewNotify.setVisibility(View.GONE);
				}

				if (txtAccept != null) {
					txtAccept.setVisibility(View.VISIBLE);
					txtAccept.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Accepting hides the mark at once; ignoring hides it only after the
							// dialog is confirmed.
							txtNewNotify.setVisibility(View.GONE);
							confirmWithPicture(v, "1", R.string.setwall_content, itemAda,
									iPosition, txtNewNotify);
						}
					});
				}

				if (txtIgnore != null) {
					txtIgnore.setVisibility(View.VISIBLE);
					txtIgnore.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmWithPicture(v, "2",
									R.string.setwall_content_ignore,
									itemAda, iPosition,
									txtNewNotify);
						}
					});
				}
			} else {
				// a row bound before as a wall row shows no wall marks now
				if (txtNewNotify != null)
					txtNewNotify.setVisibility(View.GONE);
				if (txtAccept != null)
					txtAccept.setVisibility(View.GONE);
				if (txtIgnore != null)
					txtIgnore.setVisibility(View.GONE);
			}
		}
		// /////////////////////////////////////////////////////////
		// pubdate

		
		
		TextView txtPub = (TextView) view.findViewById(R.id.txt_pubdate);
		if (txtPub != null) {
			String sPub = Common.getTimeDisplay(itemAda.getPubdate());
			txtPub.setText(sPub);
		}

		TextView imgNew = (TextView) view.findViewById(R.id.img_tag_new);
		if (imgNew != null) {
			// Uses the feed index, not the list position. For example, an item with index 3 found
			// through its tag is marked new even at list position 10.
			if (curPosition < 5) {
				imgNew.setVisibility(View.VISIBLE);
			} else
				imgNew.setVisibility(View.GONE);
		}

		ImageView imgHot = (ImageView) view.findViewById(R.id.img_hot);
		if (imgHot != null) {
			// The rank icons follow the list position: 0, 1 and 2 get the first three medals, and
			// every later row gets rank_11.
			if (position < 3) {
				imgHot.setVisibility(View.VISIBLE);

				if (position == 0)
					imgHot.setImageResource(R.drawable.rank_1);

				if (position == 1)

					imgHot.setImageResource(R.drawable.rank_2);

				if (position == 2)
					imgHot.setImageResource(R.drawable.rank_3);

			} else {
				imgHot.setImageResource(R.drawable.rank_11);
			}
		}

		return view;
	}

	// fetches the wall item's picture off the UI thread, then shows the dialog that confirms it
	private void confirmWithPicture(final View v, final String Type, final int resId_Title,
			final RSSItem item, final int feedItemIndex, final TextView tvNew) {
		// The picture is loaded off the UI thread. v.post then moves the dialog work back to the
		// UI thread, where views and dialogs must be created.
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bm = Common.getImageO(item.getImgUrl(), false);
				v.post(new Runnable() {
					public void run() {
						showDialogConfirm(Type, resId_Title, item.getLnk_id(), bm, feedItemIndex, tvNew);
					}
				});
			}
		}).start();
	}

	public void showDialogConfirm(final String Type, int resId_Title,
			final String lid, final Bitmap bm, final int feedItemIndex,
			final TextView tvNew) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.dlg_setwall, null);
		final Dialog dlgExit = new Dialog(ctx, R.style.pop_black);
		dlgExit.setContentView(view);
		dlgExit.setCancelable(true);
		dlgExit.setCanceledOnTouchOutside(true);

		TextView tvTitle = (TextView) view.findViewById(R.id.txt_title);
		tvTitle.setText(resId_Title);

		ImageView ivWall = (ImageView) view.findViewById(R.id.iv_wall);
		// Scaled along its height to the screen height less 350 pixels, so the dialog's buttons
		// fit below it.
		ivWall.setImageBitmap(Common.ImgScale(bm, "H",
				(Common.screenHeight - 350)));

		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgExit.cancel();
			}
		});

		Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type "1" (accept) sets the shown picture as wallpaper; type "2" (ignore) drops
				// the item from the feed and hides its new mark. Both then report the choice.
				if (Type.equals("1")) {
					Common.putWallpaper(bm);
				}

				if (Type.equals("2")) {
					tvNew.setVisibility(View.GONE);
					// Found by the feed index captured at bind time; if nothing is there any more,
					// no item is removed.
					RSSItem item = feedAda.getItem(feedItemIndex);
					if (item != null)
						feedAda.removeItem(item);
				}

				// /////////////////////////////////////////////
				// net sync

				final String url = (Common.C_SiteName.equals("")?Common.C_SiteName_EXT:Common.C_SiteName)+Common.C_URL_AcceptWall +"&s="+Type+"&uid="+Common.getCurrentUserId()+"&lid="+lid;

				// sent off the UI thread
				new Thread(new Runnable() {
					public void run() {
						// The response is not used, and the dialog closes without waiting for it.
						Common.getUrlResponse(url);
					}
				}).start();


				dlgExit.cancel();
			}
		});

		dlgExit.show();
	}

	@Override
	public void setViewImage(ImageView view, String value) {
		// The "+" tile shows the platform add icon, centred and not scaled, and loads nothing.
		if (value.equals("+")) {
			view.setImageBitmap(BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.ic_input_add));
			view.setScaleType(ScaleType.CENTER);
			// the add tile is found by its "+" too
			view.setTag(value);
			
		} else {
				if (needDefault) {
					// A placeholder is shown first, so a recycled view does not show the previous
					// row's picture while loading.
					view.setImageBitmap(Common.getColorImage(100, 100, ""));
				}
					
				// Set before any download starts: onPostExecute compares the result with this tag,
				// so a view rebound to another URL in the meantime does not get the stale bitmap.
				view.setTag(value);
				if (view.getContentDescription().equals("head")) {
					// Avatars are looked up in mapHead, then on the feed item, and only then
					// downloaded; other pictures follow the same order with mapImg.
					Bitmap bImgHead = mapHead.get(value);
					if (bImgHead==null) {
						RSSItem itemAda = feedAda.getItemByHeadImgUrl(value);
						if (feedAda != null && itemAda != null)
							bImgHead = itemAda.getImgHead();
					}
					
					if (bImgHead == null) {
						// 启动image download操作
						new ImageDownloadTask().execute(value, view);
					} else {
						// 如果有就直接修改Adapter数据里面的内容，比如图像
						view.setImageBitmap(Common.getRoundBitmap(bImgHead));
					}
				} else {
					// An empty URL never starts a download; at most a 50 by 80 placeholder is
					// shown.
					if (value == null || value.equals("")) {
						if (needDefault) {
							view.setImageBitmap(Common.getColorImage(50, 80, ""));
						}
					} else {
	
						Bitmap bImg = mapImg.get(value);
						if (bImg==null) {
							RSSItem itemAda = feedAda.getItemByImgUrl(value);
							if (feedAda != null && itemAda != null)
								bImg = itemAda.getImg();
						}
						if (bImg == null) {
							// 启动image download操作
							new ImageDownloadTask().execute(value, view);
						} else {
							// 如果有就直接修改Adapter数据里面的内容，比如图像
							view.setImageBitmap(bImg);
						}
					}
				}
		}
	}

	/**
	 * Called with the URL string and the target ImageView. It loads the bitmap in the background,
	 * stores it for later binds and sets it on the view only if the view still shows that URL.
	 */
	private class ImageDownloadTask extends
			AsyncTask<Object, Object, Map<String, Bitmap>> {
		private ImageView imageView = null;

		@Override
		protected Map<String, Bitmap> doInBackground(Object... params) {
			String sUrl = "";
			Bitmap bImg = null;
			try {
				sUrl = (String) params[0];
				imageView = (ImageView) params[1];
				// Called before bWIFI is read, so the quality choice below uses the current
				// network state.
				Common.checkNetworkInfo(ctx);

				int iImg_Q = Img_Q;
				if (!Common.bWIFI)
					iImg_Q = Common.theSettings.getImg_Q();
				switch (iImg_Q) {
				// Quality 0 makes no network request at all.
				case 0:
					if (needDefault)
						bImg = Common.getDefaultImage();
					else
						bImg = null;
					
					break;

				case 1:
					if (imageView.getContentDescription().equals("head")) {
						RSSItem item = feedAda.getItemByHeadImgUrl(sUrl);
						if (item != null)
							bImg = Common.getImage(item.getAuthorHeadUrl(), true);
					} else {
						RSSItem item = feedAda.getItemByImgUrl(sUrl);
						
						if (item != null) {
							String sImgUrl = item.getImgUrl();
							// A case-sensitive ".jpg" ending loads the "_m" form, e.g. ".../p.jpg"
							// becomes ".../p_m.jpg". Names containing ".jpg_b.jpg", and names with
							// any other ending, load unchanged.
							if (sImgUrl.endsWith(".jpg") && !sImgUrl.toLowerCase().contains(".jpg_b.jpg")) {
								String sUrl_m = sImgUrl.substring(0, sImgUrl
										.lastIndexOf(".jpg"));
								sUrl_m = sUrl_m + "_m.jpg";

								bImg = Common.getImage(sUrl_m, needDefault);
							} else {
								bImg = Common.getImage(sImgUrl, true);
							}
						}
					}
					break;

				case 2:
					RSSItem itemAda = feedAda.getItemByImgUrl(sUrl);

					if (itemAda != null) {
						String sImgUrl = itemAda.getImgUrl();
						bImg = Common.getImage(sImgUrl, needDefault);
					}
					break;

				case 3:
					// Tries the original form first. A null result, or one under 50 pixels on both
					// sides (say 40 by 30), falls back to the item's own URL.
					bImg = Common.getImage(Common.getDefault_ImgURL_O(sUrl, false), needDefault);
					if(bImg==null || (bImg.getWidth()<50 && bImg.getHeight()<50))
					{
						itemAda = feedAda.getItemByImgUrl(sUrl);

						if (itemAda != null) {
							String sImgUrl = itemAda.getImgUrl();
							bImg = Common.getImage(sImgUrl, needDefault);
						}
					}
					break;
				}
			} catch (Exception e) {
				// Any failure, including a bad parameter, gives the default bitmap when
				// needDefault is set and null otherwise.
				if (needDefault)
					bImg = Common.getDefaultImage();
				else 
					bImg = null;
				System.out.println("error ImageDownloadTask:" + sUrl + ","
						+ e.getMessage());
			}

			// Runs on the background thread, which is why both maps are synchronized. A null
			// result is stored too, and since get then returns null, a later bind downloads again.
			if (imageView.getContentDescription().equals("head")) {
				bImg = Common.getRoundBitmap(bImg);
				Common.setFeedHeadImgByUrl(feedAda, bImg, sUrl);
				mapHead.put(sUrl, bImg);
			} else {
				RSSItem item = feedAda.getItemByImgUrl(sUrl);
				if (item != null) {
					item.setImg(bImg);
				}
				mapImg.put(sUrl, bImg);
			}
			
			Map<String, Bitmap> mapRet = new HashMap<String, Bitmap>();
			// Keyed by URL so onPostExecute can compare it with the view's current tag.
			mapRet.put(sUrl, bImg);

			return mapRet;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute and onPostExecute run on the UI thread, so iRunning changes only there.
			iRunning++;
		}

		@Override
		protected void onPostExecute(Map<String, Bitmap> mapResult) {
			iRunning--;
			// If the view now carries another URL, the lookup misses, the view is left alone and
			// iCompletedCount does not grow.
			Bitmap bImg = mapResult.get(imageView.getTag().toString());
			if (bImg != null) {
				imageView.setImageBitmap(bImg);
				Animation anim = AnimationUtils.loadAnimation(ctx,
						R.anim.alpha);
				imageView.setAnimation(anim);
				iCompletedCount++;
			}

			// The feed is written to storage only for live data. A write happens once four new
			// images have arrived, when no download is left running (so a last batch of fewer
			// than four is kept too), or on every completion after the running total has reached
			// the item count.
			if (!isCacheData
					&& (iRunning == 0 || iCompletedCount_Total >= feedAda.getItemcount() || (iCompletedCount >= 4 && iCompletedCount_Total < feedAda
							.getItemcount()))) {
				// FeedWrite
				iCompletedCount_Total += iCompletedCount;
				// Created in onPostExecute on the UI thread, so the write runs on the main looper
				// 100 ms later.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Common.FeedWrite(feedAda.copy(), sFeedName);
					}
				}, 100);

				// Reset after each write. For example, with 20 items, four loads while others
				// still run cause a write and set the total to 4; the next four raise it to 8.
				iCompletedCount = 0;
				bCached = true;
			}
		}
	}

	/**
	 * The only message the picture-tap worker sends, and the only case handleMessage acts on.
	 */
	private static final int MSG_SUCCESS = 0; // 获取图片成功的标识
	private static final int MSG_FAILURE = 1; // 获取图片失败的标识
	
}
