/*
 * Loads one booking's ticket when the screen opens, shows it, and prints that same content as a
 * one-page PDF. onCreate sends the view-ticket request. onResponse then fills the info TextView
 * and the passengers list that the ListView adapter also holds. Tapping print hands a
 * TicketPrintAdapter to the print framework, which calls onLayout before onWrite. onWrite reads
 * back the TextView's text and the same list, so the page carries whatever is on screen when it is
 * written.
 */
package myrunner.app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.TicketAdapter;
import myrunner.app.data.Passenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one booking's ticket (extra "bookingId") with its passengers, read from
 * api/booking/view-ticket like the customer's ticket view, and prints it on one page through
 * Android's print framework.
 */
public class PrintTicketActivity extends BaseActivity {

    /**
     * Shared with ticketAdapter and read by onWrite. It is cleared and refilled in place, never
     * replaced, so the adapter always sees the current list.
     */
    private ArrayList<Passenger> passengers = new ArrayList<>();
    private TextView ticketInfoText;
    private TicketAdapter ticketAdapter;
    /**
     * Starts empty, so printing before the reply arrives gives the job name "Ticket " and the file
     * name "ticket_.pdf".
     */
    private String ticketNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_ticket);
        setupActionBar("Print Ticket", true);
        ticketInfoText = (TextView) findViewById(R.id.ticketInfoTV);
        ticketAdapter = new TicketAdapter(this, 0, passengers, this);
        ((ListView) findViewById(R.id.ticketLV)).setAdapter(ticketAdapter);
        findViewById(R.id.printBT).setOnClickListener(this);
        volleyHelper.sendRequest("api/booking/view-ticket?id=" + getIntent().getStringExtra("bookingId"), null, this);
    }

    @Override
    public void onResponse(String controller, String action, boolean success, JSONObject response) {
        super.onResponse(controller, action, success, response);
        if (controller.equals("booking") && action.equals("view-ticket")) {
            if (success) {
                try {
                    JSONObject ticket = response.getJSONObject("ticket");
                    // Kept in a field because the print job name and the PDF file name both use
                    // it. A missing key in any getString below throws JSONException, which skips
                    // the rest of this block, including the passenger refresh.
                    ticketNumber = ticket.getString("ticket_number");
                    ticketInfoText.setText("Ticket No: " + ticketNumber
                            + "\nFrom City: " + ticket.getString("from_city")
                            + "\nTo City: " + ticket.getString("to_city")
                            + "\nBooking Date: " + ticket.getString("date")
                            + "\nTravel Date: " + ticket.getString("date_travel")
                            + "\n" + ticket.getString("departure_time"));
                    passengers.clear();
                    // A ticket without a "passengers" key gives an empty list, so no passenger
                    // rows are shown or printed.
                    JSONArray list = ticket.has("passengers") ? ticket.getJSONArray("passengers") : new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject passengerData = list.getJSONObject(i);
                        Passenger passenger = new Passenger();
                        // The opt getters do not throw. A missing key gives 0 for id and an empty
                        // string for the rest.
                        passenger.id = passengerData.optInt("id");
                        passenger.name = passengerData.optString("name");
                        passenger.age = passengerData.optString("age");
                        passenger.contactNo = passengerData.optString("contact_no");
                        passenger.seatNo = passengerData.optString("seat_no");
                        passenger.busCompany = passengerData.optString("bus_company");
                        passenger.paymentMethod = passengerData.optString("payment_method");
                        passengers.add(passenger);
                    }
                    // Needed because the list changed in place. Without it the ListView keeps
                    // drawing the old rows.
                    ticketAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // optString gives an empty string when the reply has no "error", so the toast is
                // then blank.
                showToast("" + response.optString("error"));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.printBT) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // With null attributes the print framework picks its defaults, then calls onLayout and
            // onWrite on the adapter.
            printManager.print("Ticket " + ticketNumber, new TicketPrintAdapter(), null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the ticket's text and one line per passenger on a single PDF page.
     */
    private class TicketPrintAdapter extends PrintDocumentAdapter {

        /**
         * Set in onLayout and used by onWrite to size the PDF page, which relies on the framework
         * calling onLayout first.
         */
        private PrintAttributes attributes;

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            attributes = newAttributes;
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
            } else {
                // Declares one page whatever the paper size. The true flag reports the layout as
                // changed, so the framework asks for a fresh write.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("ticket_" + ticketNumber + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            PrintedPdfDocument document = new PrintedPdfDocument(PrintTicketActivity.this, attributes);
            PdfDocument.Page page = document.startPage(0);
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            paint.setTextSize(12);
            // Each text line steps down 18 points from a baseline of 40. With the six header
            // lines, the baselines fall at 40, 58, 76, 94, 112 and 130, which leaves y at 148.
            int y = 40;
            for (String line : ticketInfoText.getText().toString().split("\n")) {
                canvas.drawText(line, 40, y, paint);
                y += 18;
            }
            for (Passenger passenger : passengers) {
                // The step is added before drawing, so the first passenger lands at 166, one empty
                // row below the header.
                y += 18;
                canvas.drawText(getString(R.string.seat_no, passenger.seatNo + " ") + "  " + passenger.name
                        + "  " + passenger.age + "  " + passenger.contactNo, 40, y, paint);
            }
            document.finishPage(page);
            try {
                document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                // Reports all pages written, which covers the single page whatever range was asked
                // for.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
            } finally {
                document.close();
            }
        }
    }
}
