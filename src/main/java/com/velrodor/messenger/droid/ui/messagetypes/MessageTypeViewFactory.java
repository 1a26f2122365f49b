/*
 * Holds a static map from message type ids to bindable view holder classes. The map is filled when
 * the class loads and can be extended with put. getViewHolderType builds a holder by reflection.
 * It walks MessageTypeGalleryViewHolder's declared constructors and invokes the one-parameter one
 * with the given stub. Reflection failures are printed, and the method returns null if no instance
 * was produced.
 */
package com.velrodor.messenger.droid.ui.messagetypes;

import android.view.ViewStub;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MessageDTO;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Registry of view holder classes keyed by message type id; IM, POST and IM_API map to the
 * gallery holder.
 */
public class MessageTypeViewFactory {

    /**
     * Built from the mobile platform factory during static initialisation, so that factory must be
     * available before this class is first used.
     */
    private static IGenericMap<Integer, Class<? extends IBindableView<MessageDTO>>> typeMap = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
    static {
        typeMap.put(MessageDTO.MESSAGE_TYPE_IM, MessageTypeGalleryViewHolder.class );
        typeMap.put(MessageDTO.MESSAGE_TYPE_POST, MessageTypeGalleryViewHolder.class );
        typeMap.put(MessageDTO.MESSAGE_TYPE_IM_API, MessageTypeGalleryViewHolder.class );
    }

    public static void put(int messageType,
                           Class<? extends IBindableView<MessageDTO>> viewHolderType) {
        typeMap.put(messageType, viewHolderType);
    }

    public static IBindableView<MessageDTO> getViewHolderType(ViewStub rootViewStub, int messageType) {
        Constructor[] constructors = MessageTypeGalleryViewHolder.class.getDeclaredConstructors();
        for(Constructor cons: constructors) {
            // Only constructors with exactly one parameter are tried. MessageTypeGalleryViewHolder
            // declares a single constructor, which takes a ViewStub.
            if(cons.getParameterTypes().length == 1) {
                try {
                    // An exception thrown inside the constructor, for example from loadView,
                    // arrives wrapped in InvocationTargetException. It is printed below, and the
                    // loop then moves on.
                    Object obj = cons.newInstance(rootViewStub);
                    if(obj != null) {
                        return MessageTypeGalleryViewHolder.class.cast(obj);
                    }
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no constructor produced an instance, so callers must handle a null holder.
        return null;
    }
}
