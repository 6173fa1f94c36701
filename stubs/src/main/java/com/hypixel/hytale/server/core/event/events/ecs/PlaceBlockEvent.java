// Stand-in for the Hytale server (stubs/): a player places the block of the item in hand.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

public class PlaceBlockEvent extends BlockEvent {
    private final ItemStack itemInHand;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock) {
        super(targetBlock);
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() { return itemInHand; }
}
