/*
 * Maps a RangeEnum value to the IControl that implements it. Each control is created once as a
 * static field and handed out by the nested Strategy enum, so all callers asking for the same
 * range share one instance. Per-item results live in PermControlCacheHelper rather than in the
 * controls. getStrategy is the only public entry, and any range it does not list ends in a
 * RuntimeException that names the range.
 */
package kd.fi.bcm.business.permission.strategy;

import kd.fi.bcm.common.enums.RangeEnum;

public class PermControlStrategy {
    
    /**
     * These instances are shared across threads and calls. OnlySelfControl,
     * DirectChildrenIncSelfControl, DynamicMemberControl, StaticMemberControl and the two
     * investment-sheet controls declare no fields, so sharing them carries no per-item state.
     */
    private static final IControl self  = new OnlySelfControl();
    private static final IControl dirChildIncSelf = new DirectChildrenIncSelfControl();
    private static final IControl dirChildExcSelf = new DirectChildrenExcludSelfControl();
    private static final IControl allChildIncSelf = new AllChildrenIncSelfControl();
    private static final IControl allChildExcSelf = new AllChildrenExcludSelfControl();
    private static final IControl  brotherIncSelf= new BrotherIncSelfControl() ;
    private static final IControl brotherExcSelf = new BrotherExcludeSelfControl() ;
    private static final IControl allDetailChild = new AllChildrenOnlyDetailControl();
    private static final IControl allNonDetailChild = new AllChildrenOnlyNonDetailControl();
    private static final IControl staticMember = new StaticMemberControl();
    private static final IControl dynamicMember = new DynamicMemberControl();
    private static final IControl invSheetChildrenIncludeSelfMember = new InvSheetChildrenIncludeSelfMemberControl();
    private static final IControl invSheetOnlySelfMember = new InvSheetOnlySelfMember();

    
    
    public  static IControl getStrategy(RangeEnum range)
    {
        // From the mapping: 10 is only self, 20 direct children excluding self, 30 direct children
        // including self, 40 all children excluding self, 50 all children including self, 60
        // siblings excluding self, 70 siblings including self, 90 detail descendants, 110
        // non-detail descendants, 10000 static lists, 20000 dynamic lists, and 300 and 310 the
        // investment-sheet ranges.
        switch (range) {
            
        case VALUE_10:
        {
            return Strategy.Only_Self.supply();
        }
        case VALUE_20:
        {
            return Strategy.Direct_Chidren_Exclude_self.supply();
        }
        case VALUE_30:
        {
            return Strategy.Direct_Chidren_Iclude_Self.supply();
        }
        case VALUE_40:
        {
            return Strategy.ALL_Chidren_Exclude_Self.supply();
        }
        case VALUE_50:
        {
            return Strategy.ALL_Chidren_Iclude_Self.supply();
        }
        case VALUE_60:
        {
            return Strategy.Brother_Exclude_Self.supply();
        }
        case VALUE_70:
        {
            return Strategy.Brother_Include_Self.supply();
        }
        case VALUE_90:
        {
            return Strategy.All_Detail_Children.supply();
        }
        case VALUE_110:
        {
            return Strategy.All_NonDetail_Children.supply();
        }
        case VALUE_10000:
        {
            return Strategy.Static_Member.supply();
        }
        case VALUE_20000:
        {
            return Strategy.Dynamic_Member.supply();
        }
        case VALUE_300:
        {
            return Strategy.Non_Independent_Parent_All_Children_Include_Self.supply();
        }
        case VALUE_310:
        {
            return Strategy.Non_Independent_Parent_Only_Self.supply();
        }
        // Any value not listed above fails here rather than getting a default control.
        default:
            throw new RuntimeException("not support perm Range:"+range.getName()) ;
        }
    }
    
    
    /**
     * Each constant's supply returns one fixed control, and lookups go by constant name in the
     * switch, so constant order does not matter.
     */
    enum Strategy{
        Only_Self{

            @Override
            IControl supply() {
                return self;
            }
            
        },
        /**
         * Constants are declared with include before exclude, but the switch pairs VALUE_20 with
         * exclude and VALUE_30 with include. Edits on either side must keep those pairings.
         */
        Direct_Chidren_Iclude_Self{

            @Override
            IControl supply() {
               return dirChildIncSelf;
            }
            
        },
        Direct_Chidren_Exclude_self{

            @Override
            IControl supply() {
                return dirChildExcSelf;
            }
             
        },
        ALL_Chidren_Iclude_Self{

            @Override
            IControl supply() {
                return allChildIncSelf;
            }
            
        },
        ALL_Chidren_Exclude_Self{

            @Override
            IControl supply() {
                return allChildExcSelf;
            }
            
        },
        Brother_Include_Self{

            @Override
            IControl supply() {
                return brotherIncSelf;
            }
            
        },
        Brother_Exclude_Self{
             @Override
            IControl supply() {
                 return brotherExcSelf;
             }
           
        },
        All_Detail_Children{

            @Override
            IControl supply() {
                return allDetailChild ;
            }
            
        },
        All_NonDetail_Children{
            @Override
            IControl supply() {
                return allNonDetailChild;
            }
            
        },
        Static_Member{

            @Override
            IControl supply() {
                return staticMember;
            }
            
        },
        Dynamic_Member{

            @Override
            IControl supply() {
                
                return dynamicMember;
            }
            
        },
        // 投资表里用到这两个范围
        Non_Independent_Parent_All_Children_Include_Self{

            // Both investment-sheet constants supply controls whose buildFilterByScope throws, so
            // only matchItems and the default caching methods work for ranges 300 and 310.
            @Override
            IControl supply() {
                
                return invSheetChildrenIncludeSelfMember;
            }
            
        },
        Non_Independent_Parent_Only_Self{

            @Override
            IControl supply() {
                
                return invSheetOnlySelfMember;
            }
            
        };
        
        
        abstract IControl supply() ;
    }
}
