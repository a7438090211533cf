/*
 * Shows a list of PDFItem records as rows built from row_insurance_item, one ViewHolder per row.
 * onCreateViewHolder inflates the row, and onBindViewHolder looks up the item by position. If an
 * item exists, it calls populate to fill the texts, button state and status colors, then points
 * the row's action button at the listener given to the constructor. The list is held by reference.
 * setItems swaps it for another, and getItemCount and onBindViewHolder read whichever list is
 * current. OnItemClickListener is how the hosting screen learns which item's button was pressed.
 */
package pt.norvatra.companyplus.adapters;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.norvatra.companyplus.R;
import pt.norvatra.companyplus.ws.model.pdf.PDFItem;

import kotlin.text.StringsKt;

public final class InsurancesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback that receives the exact PDFItem shown on the row whose action button was pressed.
     */
    public interface OnItemClickListener {
        void onItemClick(PDFItem item);
    }
    /**
     * Not final, because setItems can replace it. The count and every bind read the list stored
     * here at that moment.
     */
    private List<PDFItem> items;
    private final OnItemClickListener listener;

    public InsurancesAdapter(@NonNull List<PDFItem> items, @NonNull OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    // Returns null when the position is out of range
    public final PDFItem getItemByPos(int pos) {
        // For example, with three items, positions 3 and -1 both give null instead of throwing.
        return CollectionsKt.getOrNull(items, pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    public final List<PDFItem> getItems() {
        return items;
    }

    @NonNull
    public final OnItemClickListener getListener() {
        return listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only this adapter's own ViewHolder type is bound. Any other holder type passes through
        // untouched.
        if (holder instanceof ViewHolder) {
            ViewHolder h = (ViewHolder) holder;
            PDFItem item = getItemByPos(position);
            // When no item exists at the position, the holder is left exactly as it was.
            if (item != null) {
                h.populate(item);
                // Each bind sets a new listener that replaces the one from any earlier bind. A
                // recycled row therefore reports the item it currently shows, captured by the
                // lambda at bind time.
                h.getBtnAction().setOnClickListener(v -> listener.onItemClick(item));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is not attached to the parent here, because RecyclerView adds it itself. The
        // parent is passed only so the row gets matching layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_insurance_item, parent, false);
        // viewType is ignored, so every row uses the same layout and holder type.
        return new ViewHolder(view);
    }

    /**
     * Replaces the list reference that getItemCount and onBindViewHolder read from.
     */
    public final void setItems(@NonNull List<PDFItem> items) {
        this.items = items;
    }

    /**
     * Inner class that looks up every child view once, at creation, so binding only sets values on
     * cached views.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final Button btnAction;
        @NonNull
        private final Context context;
        @NonNull
        private final LinearLayout contentLL;
        @NonNull
        private final View div;
        @NonNull
        private final TextView tvCancelled;
        @NonNull
        private final TextView tvClient;
        @NonNull
        private final TextView tvDate;
        @NonNull
        private final TextView tvExtras;
        @NonNull
        private final TextView tvFilled;
        @NonNull
        private final TextView tvSigned;
        @NonNull
        private final TextView tvTitle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            this.contentLL = itemView.findViewById(R.id.contentLL);
            this.tvTitle = itemView.findViewById(R.id.tvTitle);
            this.tvClient = itemView.findViewById(R.id.tvClient);
            this.tvExtras = itemView.findViewById(R.id.tvExtras);
            tvFilled = itemView.findViewById(R.id.tvFilled);
            tvSigned = itemView.findViewById(R.id.tvSigned);
            tvCancelled = itemView.findViewById(R.id.tvCancelled);
            btnAction = itemView.findViewById(R.id.btnAction);
            tvDate = itemView.findViewById(R.id.tvDate);
            div = itemView.findViewById(R.id.div);
            // The row starts blank with a disabled button, and stays that way until populate runs
            // for an item.
            tvTitle.setText("");
            tvClient.setText("");
            tvExtras.setText("");
            btnAction.setEnabled(false);
        }

        @NonNull
        public final Button getBtnAction() {
            return btnAction;
        }

        @NonNull
        public final Context getContext() {
            return context;
        }

        @NonNull
        public final LinearLayout getContentLL() {
            return contentLL;
        }

        @NonNull
        public final View getDiv() {
            return div;
        }

        @NonNull
        public final TextView getTvCancelled() {
            return tvCancelled;
        }

        @NonNull
        public final TextView getTvClient() {
            return tvClient;
        }

        @NonNull
        public final TextView getTvDate() {
            return tvDate;
        }

        @NonNull
        public final TextView getTvExtras() {
            return tvExtras;
        }

        @NonNull
        public final TextView getTvFilled() {
            return tvFilled;
        }

        @NonNull
        public final TextView getTvSigned() {
            return tvSigned;
        }

        @NonNull
        public final TextView getTvTitle() {
            return tvTitle;
        }

        /**
         * Each nullable string is turned into "" first. Otherwise String.format would print the
         * word "null" into the title, client and extras lines.
         */
        public final void populate(@NonNull PDFItem item) {
            String extras;
            String documentSet;
            String documentNumber;
            String saleDate;
            String deviceInsuranceType;
            String insuranceDescription;

            String clientName = item.getClientName();
            if (clientName == null) {
                clientName = "";
            }
            String rawDocumentSet = item.getDocumentSet();
            if (rawDocumentSet == null) {
                documentSet = "";
            } else {
                documentSet = rawDocumentSet;
            }
            String rawDocumentNumber = item.getDocumentNumber();
            if (rawDocumentNumber == null) {
                documentNumber = "";
            } else {
                documentNumber = rawDocumentNumber;
            }
            String rawSaleDate = item.getSaleDate();
            if (rawSaleDate == null) {
                saleDate = "";
            } else {
                saleDate = rawSaleDate;
            }
            String rawDeviceInsuranceType = item.getDeviceInsuranceType();
            if (rawDeviceInsuranceType == null) {
                deviceInsuranceType = "";
            } else {
                deviceInsuranceType = rawDeviceInsuranceType;
            }
            String rawInsuranceDescription = item.getInsuranceDescription();
            if (rawInsuranceDescription == null) {
                insuranceDescription = "";
            } else {
                insuranceDescription = rawInsuranceDescription;
            }
            // A null taxpayer number becomes 0, which drops it from the extras line.
            Integer clientTaxpayer = item.getClientTaxpayer();
            int taxpayer = clientTaxpayer != null ? clientTaxpayer : 0;

            // The label is "show" only when the item is both filled and signed. For example,
            // filled true and signed false gives "subscribe".
            btnAction.setText(context.getString(item.isFilled() && item.isSigned() ? R.string.show : R.string.subscribe));
            // The button is enabled only when the item has insurance and is filled. An item that
            // is filled and signed but has no insurance shows "show" on a disabled button.
            btnAction.setEnabled(item.getHasInsurance() && item.isFilled());

            // Example: type "AUTO", set "FT", number "12" gives "[AUTO] FT 12". Empty parts still
            // leave the brackets and spaces.
            String title = String.format(
                    "[%s] %s %s",
                    deviceInsuranceType, documentSet, documentNumber);

            // Trimming removes only the outer whitespace. With all three parts empty, "[]  "
            // becomes "[]".
            tvTitle.setText(StringsKt.trim(title).toString());

            // The client label comes from a string resource and is followed by a colon. An empty
            // name still leaves the label and the colon.
            String clientLine = String.format(
                    "%s: %s",
                    context.getString(R.string.client), clientName);
            tvClient.setText(clientLine);

            // Example: description "Screen" with the client's taxpayer number 123456789 gives
            // "Screen (123456789)". A number of 0 or less shows the description alone.
            if (taxpayer > 0) {
                // The int taxpayer number is formatted through %s, so it prints as plain decimal
                // digits with no grouping.
                extras = String.format(
                        "%s (%s)",
                        insuranceDescription, taxpayer);

            } else {
                extras = insuranceDescription;
            }
            tvExtras.setText(extras);
            // The sale date is shown exactly as the item holds it, with no parsing or
            // reformatting.
            tvDate.setText(saleDate);

            // Each color is resolved against the row's theme through ResourcesCompat. Filled shows
            // green when true and grey otherwise.
            tvFilled.setBackgroundColor(ResourcesCompat.getColor(
                    context.getResources(),
                    item.isFilled() ? R.color.colorGreen : R.color.colorGrey,
                    context.getTheme()));
            tvSigned.setBackgroundColor(ResourcesCompat.getColor(
                    context.getResources(),
                    item.isSigned() ? R.color.colorGreen : R.color.colorGrey,
                    context.getTheme()));
            tvCancelled.setBackgroundColor(ResourcesCompat.getColor(
                    context.getResources(),
                    item.isCancelled() ? R.color.colorRed : R.color.colorGrey,
                    context.getTheme()));
            // Visibility is set on every bind because rows are recycled. A row that showed a
            // cancelled item would otherwise keep its visibility for the next item. Filled and
            // signed are always shown, and cancelled only when true.
            tvFilled.setVisibility(View.VISIBLE);
            tvSigned.setVisibility(View.VISIBLE);
            tvCancelled.setVisibility(item.isCancelled() ? View.VISIBLE : View.GONE);
        }
    }
}
