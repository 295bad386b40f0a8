/*
 * Lets the user reorder the rows of a GoalAdapter by long-press dragging them up or down. Each
 * time a dragged row crosses another row of the same view type, onMove asks the adapter to move
 * the item and records the target position. When the drag ends, clearView restores the row's
 * opacity, refreshes the whole adapter and clears the adapter's drag state. After a delay it also
 * sends accessibility focus to the view now at the recorded position.
 */
package app.adapters;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


public class ItemDragCallback extends ItemTouchHelper.Callback {
    /**
     * Last target position from onMove; each further move in the same drag overwrites it, and
     * focusMovedItem reads it after release.
     */
    private int movedPosition;
    private GoalAdapter adapter;
    private LinearLayoutManager layoutManager;

    public ItemDragCallback(final GoalAdapter adapter, LinearLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    // Moves accessibility focus to the item that was just dragged.
    private void focusMovedItem() {
        // findViewByPosition returns null when that position is not currently laid out, and then
        // no focus is moved.
        final View view = layoutManager.findViewByPosition(movedPosition);

        if(view != null){
            Runnable focusRunnable = new Runnable() {
                @Override
                public void run() {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    view.requestFocus();
                }

            };
            // Posted on the view a further 350 ms later, so together with the 200 ms wait in
            // clearView, focus lands about 550 ms after release.
            view.postDelayed(focusRunnable, 350);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only vertical drag directions are allowed; the swipe flags are zero, so no swipe
        // direction is enabled.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Holders whose item view types differ are not swapped, and the move is refused.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        movedPosition = target.getAdapterPosition();
        // Moves the dragged item from its current adapter position to the target's, for example
        // from 2 to 1 when it is dragged one row up.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity to the released row.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof GoalAdapter.GoalHolder) {
            RecyclerView.Adapter adapter = this.adapter;

            if (adapter != null) {
                // Rebinds every row so that all holders reflect the new order.
                adapter.notifyDataSetChanged();
            }
            // A Handler built with no arguments uses the calling thread's looper; the delay gives
            // the rebind time to lay out rows before focusMovedItem looks up the view.
            new Handler().postDelayed(() -> focusMovedItem(), 200);

        }
        // Runs for every released holder, not only GoalHolder rows.
        this.adapter.clearDragState();
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press on any row starts a drag.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
}
