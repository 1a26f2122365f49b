/*
 * Handle returned by posting a job that carries its result and a list of distinct callbacks.
 * setResult stores the result, calls each registered callback, then empties the list, so each
 * callback fires at most once. Tokens compare and hash by their random UUID.
 */
package com.tortalia.mobile.job;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class AsyncToken <R> extends DataObject{
    public static final String CLASS_NAME = AsyncToken.class.getName();
    /**
     * result of the task after its completion
     */
    public R result;

    /**
     * attached job to token
     * @see AsyncJob#post()
     * @see AsyncJob#post(IAsyncTokenResultCallback)
     */
    public IAsyncJob job;

    public String tokenUuid;

    public Object hook;

    /**
     * don't include any objects which can't be Serializing or can't take care of life cycle
     * (e.g. UI which can result in android.view.WindowLeaked)
     */
    public IGenericList<IAsyncTokenResultCallback<R>> callbacks;

    public AsyncToken(){
        // A fresh random UUID per token is the identity that equals and hashCode rely on.
        tokenUuid = PlatformFactoryLocator.getPlatformFactory().getUUIDGenerator().getRandomUUID();
        callbacks = PlatformFactoryLocator.getPlatformFactory().newList();
    }

    public void addCallback(IAsyncTokenResultCallback<R> callback){
        if(callbacks.contains(callback) == false){
            callbacks.add(callback);
        }
    }

    public void removeCallback(IAsyncTokenResultCallback<R> callback){
        if(callbacks.contains(callback)){
            callbacks.remove(callback);
        }
    }

    public void setResult(final R result){
            this.result = result;
            // With no callbacks, only the field is stored.
            if(callbacks.size()>0){
                for(final  IAsyncTokenResultCallback<R> callback : callbacks){
                    callback.onTokenResult(this, result);
                }
                // Clearing means a second setResult just overwrites the field and notifies nobody
                // unless callbacks were added again.
                callbacks.clear();
            }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AsyncToken<?> that = (AsyncToken<?>) o;
        // Two tokens with null UUIDs count as equal; one null and one set never do.
        if(tokenUuid!=null){
            return tokenUuid.equals(that.tokenUuid);
        }else{
            //tokenUuid==null
            if(that.tokenUuid==null){
                return true;
            }else{
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        if(tokenUuid!=null){
            return tokenUuid.hashCode();
        }
        // Zero for a null UUID keeps hashCode consistent with equals treating two nulls as equal.
        return 0;
    }
}
