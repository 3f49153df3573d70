/*
 * Backs a RecyclerView catalog list whose items are ContentsEntity rows mixed with stub objects
 * for space, spinner, footer and blank rows. getItemViewType maps each object's class to an int,
 * onCreateViewHolder inflates the matching layout for that int, and onBindViewHolder fills only
 * the space and content holders. The item list lives in the base adapter as objects, and the same
 * index must refer to the same object across all three calls. ItemViewHolder sizes each content
 * cell once at creation, by screen width on phones and with a border on tablets.
 */
package jp.co.calnera.discplus.fragment.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.stubview.BlankStub;
import jp.co.calnera.discplus.stubview.FooterStub;
import jp.co.calnera.discplus.stubview.SpaceStub;
import jp.co.calnera.discplus.stubview.SpinnerStub;
import jp.co.calnera.discpluslib.entity.ContentsEntity;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.GraphicUtil;

/**
 * {@link RecyclerView.Adapter} that shows catalog list items together with
 * space, spinner, footer and blank rows.
 */
public class CatalogListItemAdapter extends RecycleBaseAdapter {

  private String TAG = "CatalogListItemAdapter";

  private Context context;
  private LayoutInflater inflater;

  private boolean onBind;

  /**
   * Applied to each content cell's root when its holder is created, not on bind.
   */
  private int bgCellColor;


  public CatalogListItemAdapter(@NonNull Context context, @NonNull List<Object> items, int spanCount, int bgCellColor) {
    super(items);
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.bgCellColor = bgCellColor;
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    RecyclerView.ViewHolder viewHolder;

    // Must agree with getItemViewType: 2, 3, 4 and 6 are the stub rows, and every other type, in
    // practice 1, gets a content cell.
    switch (viewType) {
      case 2:
        LinearLayout viewSpace = (LinearLayout) inflater.inflate(R.layout.catalog_list_space, parent, false);
        viewHolder = new SpaceHolder(viewSpace);
        break;
      case 3:
        LinearLayout viewSpinner = (LinearLayout) inflater.inflate(R.layout.recycle_spinner, parent, false);
        viewHolder = new SpinnerHolder(viewSpinner);
        break;
      case 4:
        LinearLayout viewFooter = (LinearLayout) inflater.inflate(R.layout.recycle_footer, parent, false);
        viewHolder = new FooterHolder(viewFooter);
        break;
      case 6:
        LinearLayout viewBlank = (LinearLayout) inflater.inflate(R.layout.catalog_list_blank, parent, false);
        viewHolder = new BlankHolder(viewBlank);
        break;
      default:
        LinearLayout viewContents = (LinearLayout) inflater.inflate(R.layout.catalog_list_item, parent, false);
        viewHolder = new ItemViewHolder(viewContents, bgCellColor);
        break;
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Spinner, footer and blank rows show static layouts, so binding them does nothing.
    if (holder instanceof SpinnerHolder) {
    } else if (holder instanceof FooterHolder) {
    } else if (holder instanceof SpaceHolder) {
      final SpaceHolder spaceHolder = (SpaceHolder) holder;
      // On tablets the no-content image is hidden; on other devices it keeps its layout
      // visibility.
      if (DeviceUtil.isSw600dp(context)) {
        spaceHolder.noContentImageView.setVisibility(View.GONE);
      }
    } else if (holder instanceof BlankHolder) {
    } else {
      // A content-type holder bound to an object that is not a ContentsEntity is left showing
      // whatever it last displayed.
      if (objects.get(position) instanceof ContentsEntity) {
        ContentsEntity item = (ContentsEntity) objects.get(position);

        ItemViewHolder itemHolder = (ItemViewHolder) holder;


        itemHolder.titleTextView.setText(item.getTitle());
        itemHolder.artistTextView.setText(item.getArtist());
        itemHolder.releaseDateTextView.setText(item.getReleaseDate());

        // "0" marks a missing image and shows the bundled placeholder. Any other value is parsed
        // with Integer.valueOf and passed as an int id to GraphicUtil, which also receives the
        // progress bar. A non-numeric value throws NumberFormatException.
        if (!"0".equals(item.getImgURL())) {
          GraphicUtil.setWebImage(inflater.getContext(), itemHolder.jacketImgView, Integer.valueOf(item.getImgURL()), itemHolder.progressBar);
        } else {
          itemHolder.progressBar.setVisibility(View.GONE);
          itemHolder.jacketImgView.setImageResource(R.drawable.no_image_long);
        }

        // INVISIBLE keeps the label's space, so titles line up whether or not the item is new.
        if (item.isNew()) {
          itemHolder.newLabelImageView.setVisibility(View.VISIBLE);
        } else {
          itemHolder.newLabelImageView.setVisibility(View.INVISIBLE);
        }

        // mutate gives this view its own drawable state, so recoloring one label does not recolor
        // the other cells that share the background resource.
        GradientDrawable bgShape = (GradientDrawable) itemHolder.categoryTextView.getBackground().mutate();
        if (item.isMusicPackage()) {
          //MUSIC
          itemHolder.categoryTextView.setText(getTextString(context, R.string.category_music));
          bgShape.setColor(getColor(context, R.color.musicLabel));
        } else {
          //VIDEO
          itemHolder.categoryTextView.setText(getTextString(context, R.string.category_video));
          bgShape.setColor(getColor(context, R.color.videoLabel));
        }

        itemHolder.copyrightTextView.setText(item.getCopyright());

        // Holders are reused, so the date row is shown or hidden on every bind rather than only
        // when a date exists.
        if (item.getAvailableDate() == null) {
          itemHolder.availableDateLayout.setVisibility(View.GONE);
        } else {
          itemHolder.availableDateLayout.setVisibility(View.VISIBLE);
          itemHolder.availableDateTextView.setText(item.getAvailableDate());
        }

        GradientDrawable bgDLState = (GradientDrawable) itemHolder.dlStateTextView.getBackground().mutate();
        // A fully downloaded package hides the badge but keeps its space. NONE and PARTIAL show it
        // with their own text and color. Any other state leaves the badge as the last bind set it.
        if (item.getDownloadState() == ContentsEntity.PackageDownloadState.ALL) {
          itemHolder.dlStateTextView.setVisibility(View.INVISIBLE);
        } else if (item.getDownloadState() == ContentsEntity.PackageDownloadState.NONE) {
          itemHolder.dlStateTextView.setVisibility(View.VISIBLE);
          itemHolder.dlStateTextView.setText(getTextString(context, R.string.category_none_download));
          bgDLState.setColor(getColor(context, R.color.none_download_label));
        } else if (item.getDownloadState() == ContentsEntity.PackageDownloadState.PARTIAL) {
          itemHolder.dlStateTextView.setVisibility(View.VISIBLE);
          itemHolder.dlStateTextView.setText(getTextString(context, R.string.category_partial_download));
          bgDLState.setColor(getColor(context, R.color.partial_download_label));
        }
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    // The order of the checks decides ties: an object that is an instance of more than one stub
    // class gets the first match, and unknown objects fall through to 1.
    Object object = objects.get(position);
    if (object instanceof BlankStub) {
      return 6;
    } else if (object instanceof SpaceStub) {
      return 2;
    } else if (object instanceof SpinnerStub) {
      return 3;
    } else if (object instanceof FooterStub) {
      return 4;
    } else {
      return 1;
    }
  }

  public static class ErrorHolder extends RecyclerView.ViewHolder {
    public final LinearLayout errorLayout;

    public ErrorHolder(LinearLayout view) {
      super(view);
      errorLayout = view;
    }
  }

  public static class SpinnerHolder extends RecyclerView.ViewHolder {
    public final LinearLayout spinnerLayout;

    public SpinnerHolder(LinearLayout view) {
      super(view);
      spinnerLayout = view;
    }
  }

  public static class FooterHolder extends RecyclerView.ViewHolder {
    public final LinearLayout footerLayout;

    public FooterHolder(LinearLayout view) {
      super(view);
      footerLayout = view;
    }
  }

  /**
   * Looks up its image once at creation; onBindViewHolder decides its visibility.
   */
  public static class SpaceHolder extends RecyclerView.ViewHolder {
    public ImageView noContentImageView;

    public SpaceHolder(LinearLayout view) {
      super(view);
      noContentImageView = (ImageView) view.findViewById(R.id.no_content_imageView);
    }
  }

  public static class BlankHolder extends RecyclerView.ViewHolder {
    public BlankHolder(LinearLayout view) {
      super(view);
    }
  }

  /**
   * Caches the content cell's child views and fixes its image and cell heights once, so binding
   * only sets text, images and colors.
   */
  public static class ItemViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout cellLayout;

    public TextView titleTextView;
    public TextView artistTextView;
    public TextView releaseDateTextView;
    public TextView categoryTextView;
    public TextView copyrightTextView;
    public TextView availableDateTextView;
    public TextView dlStateTextView;

    public ImageView jacketImgView;
    public ImageView newLabelImageView;

    public LinearLayout availableDateLayout;

    public ProgressBar progressBar;

    public ItemViewHolder(LinearLayout v, int bgCellColor) {
      super(v);
      // On tablets, the border resource set below replaces this color.
      v.setBackgroundColor(bgCellColor);

      titleTextView = (TextView) v.findViewById(R.id.catalog_list_title);
      artistTextView = (TextView) v.findViewById(R.id.catalog_list_artist);
      releaseDateTextView = (TextView) v.findViewById(R.id.catalog_list_release_date) ;
      jacketImgView = (ImageView) v.findViewById(R.id.catalog_list_image);
      cellLayout = (LinearLayout) v.findViewById(R.id.catalog_list_cell_layout);
      progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
      // On the phone path, spanCount stays 2, so the image is half the screen width times 1.41 in
      // height.
      int spanCount = 2;
      if (!DeviceUtil.isSw600dp(v.getContext())) {
        // if device is phone, set images aspect horizontal / vertical ratio always 1:1.41
        if (DeviceUtil.isVertical(v.getContext())){
          spanCount = 2;
        } else if (DeviceUtil.isSw600dp(v.getContext())) {
          spanCount = 3;
        }
        // Traced for width 720: 720 / 2 * 1.41 = 507.6, ceil to 508. If the layout image height
        // was 400, the cell height grows by 108, so the rest of the cell keeps its size.
        int beforeImgViewHeight = jacketImgView.getLayoutParams().height;
        int newImgViewHeight = (int) Math.ceil((DeviceUtil.getWidth(v.getContext()) / (spanCount) * 1.41));
        jacketImgView.getLayoutParams().height = newImgViewHeight;
        int beforeLayoutHeight = cellLayout.getLayoutParams().height;
        int newLayoutHeight = beforeLayoutHeight - (beforeImgViewHeight - newImgViewHeight);
        cellLayout.getLayoutParams().height = newLayoutHeight;
      } else {
        // if device is tablet, add paddings and a border to the cell.
       v.setPadding(2,1,2,0);
       // Tablets keep their layout heights; only the padding and the border drawable change.
       v.setBackgroundResource(R.drawable.list_item_border);
      }

      newLabelImageView = (ImageView) v.findViewById(R.id.catalog_list_new_label);

      copyrightTextView = (TextView) v.findViewById(R.id.catalog_list_copyright);

      categoryTextView = (TextView) v.findViewById(R.id.contents_type);

      availableDateLayout = (LinearLayout) v.findViewById(R.id.catalog_list_available_date_layout);

      availableDateTextView = (TextView) v.findViewById(R.id.catalog_list_available_date);

      dlStateTextView = (TextView) v.findViewById(R.id.download_state);

    }
  }

}
