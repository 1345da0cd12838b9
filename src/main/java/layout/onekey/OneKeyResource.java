/*
 * Resource identity that also carries a label and a size. Two instances count as equal only by
 * their resId.
 */
package layout.onekey;

import com.sellelix.snapemoji.data.MySize;
import com.sellelix.snapemoji.data.TYResourceIdentity;

public class OneKeyResource extends TYResourceIdentity {
    public String label;
    public MySize size;
    /**
     * Equal only to another OneKeyResource whose non-null resId equals this one's. An object whose
     * resId is null is never equal to anything.
     */
    @Override
    public boolean equals(Object o) {
        if(o !=null&&o instanceof OneKeyResource){
            if(((OneKeyResource) o).resId!=null&&((OneKeyResource) o).resId.equals(this.resId)){
                return true;
            }
            else{
                return false;
            }
        }else{
            return false;
        }
    }
}
