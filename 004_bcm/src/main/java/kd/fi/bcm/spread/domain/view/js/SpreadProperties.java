/*
 * Maps spreadsheet operations and their parameters to the string keys held by the private static
 * entries of P. Most nested enums declare an abstract k(), and each constant implements it by
 * reading the name field of one P entry, so SetCellStyleMethod.BACKCOLOR.k() returns "bkc". Each P
 * entry also pairs that key with a MultiLangEnumBridge, whose text getDescription loads on
 * request. The enums keep no state of their own; the only shared state is P's static fields, which
 * Java initializes in textual order the first time code touches P, for example on the first k()
 * call. Two enums declare no k() at all and carry only constant names.
 */
package kd.fi.bcm.spread.domain.view.js;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Holds only nested types and adds no fields or methods of its own. Code in this class can read
 * P's private fields directly, because Java lets a top-level class reach the private members of
 * its nested classes. That is how every k() body reaches .name without calling getName().
 */
public class SpreadProperties {

	/**
	 * Keys for updating a cell value: the leading constant gives "updataValue", and R, C and V
	 * give "r", "c" and "v". The strings come from P, not from the constant names. Renaming a
	 * constant leaves k() unchanged, while editing a P string changes every enum that points at
	 * that entry.
	 */
	public static enum UpdataValueMethod {
		UPDATAVALUE{
			@Override
			public String k() {
				return P.updataValue.name;
			}
		},
		R{
			@Override
			public String k() {
				return P.r.name;
			}
		},
		C{
			@Override
			public String k() {
				return P.c.name;
			}
		},
		V{
			@Override
			public String k() {
				return P.v.name;
			}
		},
		;

		/**
		 * Each constant supplies its own body. Adding a constant without one is a compile error,
		 * so every constant of this enum always yields a key.
		 */
		public abstract String k();
	}
	
	/**
	 * Keys for inserting inside a selection: FIELDINSERTROW and FIELDINSERTCOL give
	 * "fieldInsertRow" and "fieldInsertCol". The rest give range, position, span, index, count and
	 * styleIndex keys. R, C, RC and CC read the same P entries that the style, reset, selection
	 * and lock enums use, so changing P.r alters all of them together.
	 */
	public static enum FieldInsertMethod {
		FIELDINSERTROW{
			@Override
			public String k() {
				return P.fieldInsertRow.name;
			}
		},
		FIELDINSERTCOL{
			@Override
			public String k() {
				return P.fieldInsertCol.name;
			}
		},
		RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},
		R{
			@Override
			public String k() {
				return P.r.name;
			}
		},
		C{
			@Override
			public String k() {
				return P.c.name;
			}
		},
		RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},
		CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		},
		INDEX{
			@Override
			public String k() {
				return P.index.name;
			}
		},
		COUNT{
			@Override
			public String k() {
				return P.count.name;
			}
		},
		STYLEINDEX{
			@Override
			public String k() {
				return P.styleIndex.name;
			}
		};
		

		public abstract String k();
	}
	
	/**
	 * Two keys only: INSERTROW yields "insertRow" and INSERTCOL yields "insertCol". P.AddRows and
	 * P.AddCols were built with those strings, not with their field names.
	 */
	public static enum InsertMethod {
		INSERTROW{
			@Override
			public String k() {
				return P.AddRows.name;
			}
		},
		INSERTCOL{
			@Override
			public String k() {
				return P.AddCols.name;
			}
		},
		;

		public abstract String k();
	}
	
	/**
	 * APPENDROW yields "appendRows" and APPRNDCOL yields "appendCols". The constant's spelling
	 * APPRNDCOL has no bearing on the string returned.
	 */
	public static enum AppendMethod {
		APPENDROW{
			@Override
			public String k() {
				return P.AppendRows.name;
			}
		},
		APPRNDCOL {
			@Override
			public String k() {
				return P.AppendCols.name;
			}
		},
		;

		public abstract String k();
	}
	
	
	/**
	 * A single constant whose k() returns "hideZero".
	 */
	public static enum HideZeroMethod {
		HIDEZERO {
			@Override
			public String k() {
				return P.hideZero.name;
			}
		}
		;

		public abstract String k();
	}
	
	/**
	 * Both constants name operations, and neither carries parameter keys here.
	 * SetZoomChangeLicenseOptions returns "zoomChangeLicense", while SetZoomChangeSetOptions
	 * returns "setZoom", since P.zoomChangeSet was built with that string.
	 */
	public static enum SetZoomChangeOptions {
		SetZoomChangeLicenseOptions{
			@Override
			public String k() {
				return P.zoomChangeLicense.name;
			}
		},
		SetZoomChangeSetOptions{
			@Override
			public String k() {
				return P.zoomChangeSet.name;
			}
		},
		;

		public abstract String k();
	}
	
	/**
	 * Mirrors FieldInsertMethod for deletion. Traced: FIELDDELROW.k() reads P.fieldDelRow.name,
	 * which was set to "fieldDeleteRow" at construction, so the output is "fieldDeleteRow", not
	 * "fieldDelRow". Only RANGE, R, C and INDEX follow; there is no RC, CC, COUNT or STYLEINDEX.
	 */
	public static enum FieldDelMethod {
		FIELDDELROW{
			@Override
			public String k() {
				return P.fieldDelRow.name;
			}
		},
		FIELDDELCOL{
			@Override
			public String k() {
				return P.fieldDelCol.name;
			}
		},
		RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},
		R{
			@Override
			public String k() {
				return P.r.name;
			}
		},
		C{
			@Override
			public String k() {
				return P.c.name;
			}
		},
		INDEX{
			@Override
			public String k() {
				return P.index.name;
			}
		},
		
		;

		public abstract String k();
	}
	
	
	/**
	 * DELROW gives "deleteRow" and DELCOL gives "deleteCol", taken from P.DelRows and P.DelCols.
	 */
	public static enum DelMethod {
		DELROW{
			@Override
			public String k() {
				return P.DelRows.name;
			}
		},
		DELCOL{
			@Override
			public String k() {
				return P.DelCols.name;
			}
		},
		;

		public abstract String k();
	}

	/**
	 * The largest key set. DATA, SETROWFILTER and SETCELLSTYLE give "data", "setRowFilter" and
	 * "setCellStyle". Then come the range and span keys, then style attributes whose strings are
	 * short codes: BACKCOLOR is "bkc", HORIZONTALALIGN "ha", DIRECTIONALIGN "va", BORDER "bl",
	 * FORECOLOR "frc", FORMAT "fm", LOCK "l", TEXTDECORATION "td". FONT returns "f", the same
	 * string as SetFormulaMethod.F, because P.font and P.f were both built with "f". A k() value
	 * alone therefore does not tell which enum produced it.
	 */
	public static enum SetCellStyleMethod {
		DATA{
			@Override
			public String k() {
				return P.data.name;
			}
		},
		SETROWFILTER{
			@Override
			public String k() {
				return P.setRowFilter.name;
			}
		},
		SETCELLSTYLE{
			@Override
			public String k() {
				return P.setCellStyle.name;
			}
		},RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		},STYLE{
			@Override
			public String k() {
				return P.style.name;
			}
		},BACKCOLOR{
			@Override
			public String k() {
				return P.backColor.name;
			}
		},HORIZONTALALIGN{
			@Override
			public String k() {
				return P.horizontalAlign.name;
			}
		},DIRECTIONALIGN{
			@Override
			public String k() {
				return P.directionAlign.name;
			}
		},FORMAT{
			@Override
			public String k() {
				return P.format.name;
			}
		},WW{
			@Override
			public String k() {
				return P.ww.name;
			}
		},STF{
			@Override
			public String k() {
				return P.stf.name;
			}
		},
		TI {
			@Override
			public String k() {
				return P.ti.name;
			}
		},
		BORDER{
			@Override
			public String k() {
				return P.border.name;
			}
		},BORDERCOLOR{
			@Override
			public String k() {
				return P.borderColor.name;
			}
		},BORDERSTYLE{
			@Override
			public String k() {
				return P.borderStyle.name;
			}
		},FORECOLOR{
			@Override
			public String k() {
				return P.foreColor.name;
			}
		},FONT{
			@Override
			public String k() {
				return P.font.name;
			}
		},LOCK{
			@Override
			public String k() {
				return P.lock.name;
			}
		},TEXTDECORATION{
			@Override
			public String k() {
				return P.textDecoration.name;
			}
		},
		;

		public abstract String k();
	}
	
	/**
	 * RESETCELL gives "resetCell". The other five constants give the shared range and span keys
	 * "range", "r", "c", "rc" and "cc".
	 */
	public static enum ResetCellMethod {
		RESETCELL {
			@Override
			public String k() {
				return P.resetCell.name;
			}
		},
		RANGE {
			@Override
			public String k() {
				return P.range.name;
			}
		},R {
			@Override
			public String k() {
				return P.r.name;
			}
		},C {
			@Override
			public String k() {
				return P.c.name;
			}
		},RC {
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC {
			@Override
			public String k() {
				return P.cc.name;
			}
		},
		;
		public abstract String k();
	}
	
	/**
	 * SETF7TYPECELL returns "setFListCell", the string held by P.setF7TypeCell. CELL gives "cell"
	 * and DISPLAYSTYLE gives "dst". SELECTTYPE and LOCKCLICKABLE give "selectType" and
	 * "lockClickable", and the rest are the shared range keys.
	 */
	public static enum SetF7TypeCellMethod {
		SETF7TYPECELL {
			@Override
			public String k() {
				return P.setF7TypeCell.name;
			}
		},CELL {
			@Override
			public String k() {
				return P.CELL.name;
			}
		},RANGE {
			@Override
			public String k() {
				return P.range.name;
			}
		},R {
			@Override
			public String k() {
				return P.r.name;
			}
		},C {
			@Override
			public String k() {
				return P.c.name;
			}
		},RC {
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC {
			@Override
			public String k() {
				return P.cc.name;
			}
		},SELECTTYPE {
			@Override
			public String k() {
				return P.selectType.name;
			}
		},LOCKCLICKABLE{
			@Override
			public String k() {
				return P.lockClickable.name;
			}
		},DISPLAYSTYLE{
			@Override
			public String k() {
				return P.displayStyle.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * One constant, returning "setSpreadJson".
	 */
	public static enum SetSpreadJsonMethod{
		SETSPREADJSON{
			@Override
			public String k() {
				return P.setSpreadJson.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * One constant, returning "setSheetName". Its P entry reuses SpreadProperties_16 and the same
	 * text as setSpreadJson, so getDescription gives identical strings for the two.
	 */
	public static enum SetSheetNameMethod{
		SETSHEETNAMEMETHOD{
			@Override
			public String k() {
				return P.setSheetName.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * REGISTERCUSTOMFORMULA gives "registerCustomFormula", and the other constants give formula
	 * metadata keys. DESCRIPTION returns "description" through P.description2, and NAME returns
	 * "name" through P.name2. DESCRIPTIONIFNO returns "descriptionInfo" and RETURENTYPE returns
	 * "returnType", whatever the constant spelling.
	 */
	public static enum RegisterCustomFormulaMethod{
		REGISTERCUSTOMFORMULA{
			@Override
			public String k() {
				return P.registerCustomFormula.name;
			}
		},FORMULANAME{
			@Override
			public String k() {
				return P.formulaName.name;
			}
		},ARGSNUM{
			@Override
			public String k() {
				return P.argsNum.name;
			}
		},RETURENTYPE{
			@Override
			public String k() {
				return P.returnType.name;
			}
		},DESCRIPTIONIFNO{
			@Override
			public String k() {
				return P.descriptionInfo.name;
			}
		},DESCRIPTION{
			@Override
			public String k() {
				return P.description2.name;
			}
		},PARAMETERS{
			@Override
			public String k() {
				return P.parameters.name;
			}
		},NAME{
			@Override
			public String k() {
				return P.name2.name;
			}
		},
		;
		public abstract String k();
	}
	/**
	 * SETCUSTOMFORMULACELL gives "setCustomFormulaCell". It is followed by CELL, R and C, which
	 * give "cell", "r" and "c".
	 */
	public static enum SetCustomFormulaCellMethod{
		SETCUSTOMFORMULACELL{
			@Override
			public String k() {
				return P.setCustomFormulaCell.name;
			}
		},CELL{
			@Override
			public String k() {
				return P.CELL.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * SETFORMULA gives "setFormula", isUndo gives "isUndo" and F gives "f". The constant isUndo is
	 * written in lower camel case, so its name() matches its k().
	 */
	public static enum SetFormulaMethod{
		SETFORMULA{
			@Override
			public String k() {
				return P.setFormula.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},isUndo{
			@Override
			public String k() {
				return P.isUndo.name;
			}
		},F{
			@Override
			public String k() {
				return P.f.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * GETSPREADMETHOD gives "getSpreadJson". CALLBACK gives "callback" and INVOKEMETHOD gives
	 * "invokemethod", both lower case in P. The same pair appears in CallBackActionMethod,
	 * setHyperLinkCellMethod, SetUpdateFrontFormula and GetLockedCells, all reading the same two P
	 * entries.
	 */
	public static enum GetSpreadJsonMethod{
		GETSPREADMETHOD{
			@Override
			public String k() {
				return P.getSpreadJson.name;
			}
		},CALLBACK{
			@Override
			public String k() {
				return P.callBack.name;
			}
		},INVOKEMETHOD{
			@Override
			public String k() {
				return P.invokeMethod.name;
			}
		},
		;
		public abstract String k();
	}
	/**
	 * SETSELECTIONS gives "setSelections". It is followed by the four shared keys "r", "c", "rc"
	 * and "cc", with no RANGE.
	 */
	public static enum SetSelectionsMethod{
		SETSELECTIONS{
			@Override
			public String k() {
				return P.setSelections.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * SETCOLUMNSWIDTH gives "setColumnsWidth", and INDEX and NUM give "index" and "num".
	 * SetRowsHeightMethod has the identical shape behind "setRowsHeight".
	 */
	public static enum SetColumnsWidthMethod{
		SETCOLUMNSWIDTH{
			@Override
			public String k() {
				return P.setColumnsWidth.name;
			}
		},INDEX{
			@Override
			public String k() {
				return P.index.name;
			}
		},NUM{
			@Override
			public String k() {
				return P.num.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * Uses the same INDEX and NUM entries as SetColumnsWidthMethod; only the leading key differs.
	 */
	public static enum SetRowsHeightMethod{
		SETROWSHEIGHT{
			@Override
			public String k() {
				return P.setRowsHeight.name;
			}
		},INDEX{
			@Override
			public String k() {
				return P.index.name;
			}
		},NUM{
			@Override
			public String k() {
				return P.num.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * LOACKSHEET returns "lockSheet"; the constant's spelling does not reach the string.
	 */
	public static enum LockSheetMethod{
		LOACKSHEET{
			@Override
			public String k() {
				return P.lockSheet.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * UNLOACKSHEET returns "unlockSheet".
	 */
	public static enum UnLockSheetMethod{
		UNLOACKSHEET{
			@Override
			public String k() {
				return P.unlockSheet.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * LOACKCELL returns "lockCell", followed by the four shared position and span keys.
	 * UnlockCellMethod mirrors this shape.
	 */
	public static enum LockCellMethod{
		LOACKCELL{
			@Override
			public String k() {
				return P.lockCell.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * Carries the same four keys as LockCellMethod after UNLOACKCELL, which returns "unlockCell".
	 */
	public static enum UnlockCellMethod{
		UNLOACKCELL{
			@Override
			public String k() {
				return P.unlockCell.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * FROZENSHEET gives "frozenSheet", and R and C give "r" and "c". TR, TC, FLC and SI give "tr",
	 * "tc", "flc" and "si". SI reads the same P.si that AutoFitColumns, the visibility enums,
	 * SetSheetDefaultsMethod and others use, so its description text is shared across all of them.
	 */
	public static enum SetFrozenSheetMethod{
		FROZENSHEET{
			@Override
			public String k() {
				return P.frozenSheet.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},TR{
			@Override
			public String k() {
				return P.tr.name;
			}
		},TC{
			@Override
			public String k() {
				return P.tc.name;
			}
		},FLC{
			@Override
			public String k() {
				return P.flc.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		}
		
		;
		public abstract String k();
	}
	
	/**
	 * EXPORTEXCELFILE gives "exportExcelFile" and FILENAME gives "fileName".
	 */
	public static enum ExportExcelFileMethod{
		EXPORTEXCELFILE{
			@Override
			public String k() {
				return P.exportExcelFile.name;
			}
		},FILENAME{
			@Override
			public String k() {
				return P.fileName.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * BATCHEXPORTEXCELFILES returns "batchExportExcelFiles"; the P field name is all lower case,
	 * but the string is camel case. FILENAME and DATA give "fileName" and "data".
	 */
	public static enum BatchExportExcelFiles{
		BATCHEXPORTEXCELFILES{
			@Override
			public String k() {
				return P.batchexportexcelfiles.name;
			}
		},FILENAME{
			@Override
			public String k() {
				return P.fileName.name;
			}
		},DATA{
			@Override
			public String k() {
				return P.data.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * LOCKTOOLBARITEMS gives "lockToolbarItems". NAME gives "name" through P.tname, ISLOCK gives
	 * "isLock" and ALLOWSINGLEUNLOCK gives "allowSingleUnlock". Three P entries, tname, name2 and
	 * itemName, all hold "name", so the NAME constants here, in RegisterCustomFormulaMethod and in
	 * AddContextMenuItemsMethod yield the same string.
	 */
	public static enum LockToolbarItemsMethod{
		LOCKTOOLBARITEMS{
			@Override
			public String k() {
				return P.lockToolbarItems.name;
			}
		},NAME{
			@Override
			public String k() {
				return P.tname.name;
			}
		},ISLOCK{
			@Override
			public String k() {
				return P.isLock.name;
			}
		}
		,ALLOWSINGLEUNLOCK{
			@Override
			public String k() {
				return P.allowSingleUnlock.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * HIDECONTEXTMENUITEMS gives "hideContextMenuItems". NAME uses P.tname as
	 * LockToolbarItemsMethod does, and WORKAREA, SUBMENU and ISHIDE give "workArea", "subMenu" and
	 * "isHide".
	 */
	public static enum HideContextMenuItemsMethod{
		HIDECONTEXTMENUITEMS{
			@Override
			public String k() {
				return P.hideContextMenuItems.name;
			}
		},NAME{
			@Override
			public String k() {
				return P.tname.name;
			}
		},WORKAREA{
			@Override
			public String k() {
				return P.workArea.name;
			}
		},SUBMENU{
			@Override
			public String k() {
				return P.subMenu.name;
			}
		},ISHIDE{
			@Override
			public String k() {
				return P.isHide.name;
			}
		}
		;
		public abstract String k();
	}
	
	
	/**
	 * CALLBACKACTION returns "callbackAction", with the lower-case b taken from P.callBackAction.
	 * CALLBACK and INVOKEMETHOD return the shared "callback" and "invokemethod".
	 */
	public static enum CallBackActionMethod{
		CALLBACKACTION{
			@Override
			public String k() {
				return P.callBackAction.name;
			}
		},CALLBACK{
			@Override
			public String k() {
				return P.callBack.name;
			}
		},INVOKEMETHOD{
			@Override
			public String k() {
				return P.invokeMethod.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETDISPALYCENTERTEXT gives "setDisplayCenterText" and TEXT gives "text".
	 */
	public static enum SetDisplayCenterTextMethod{
		SETDISPALYCENTERTEXT{
			@Override
			public String k() {
				return P.setDisplayCenterText.name;
			}
		},TEXT{
			@Override
			public String k() {
				return P.text.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETDISPALYCONTENT gives "setDisplayContent", and TEXT reads the same P.text as above. The
	 * lower-case constants key, s, w, fc and gr return exactly those strings. key reads P.key, the
	 * same entry SetShortcutKey.KEY reads.
	 */
	public static enum SetDisplayContentMethod{
		SETDISPALYCONTENT{
			@Override
			public String k() {
				return P.setDisplayContent.name;
			}
		},TEXT{
			@Override
			public String k() {
				return P.text.name;
			}
		},key{
			@Override
			public String k() {
				return P.key.name;
			}
		},s{
			@Override
			public String k() {
				return P.s.name;
			}
		},w{
			@Override
			public String k() {
				return P.w.name;
			}
		},fc{
			@Override
			public String k() {
				return P.fc.name;
			}
		},gr{
			@Override
			public String k() {
				return P.gr.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * One constant, returning "closeToolbar" with the lower-case b held by P.closeToolBar.
	 */
	public static enum CloseToolBar{
		CLOSETOOLBAR{
			@Override
			public String k() {
				return P.closeToolBar.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * AUTOFITCOLUMNS gives "autoFitColumns", and C and SI give "c" and "si". AutoFitRows has the
	 * same shape with R in place of C.
	 */
	public static enum AutoFitColumns{
		AUTOFITCOLUMNS{
			@Override
			public String k() {
				return P.autoFitColumns.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},SI {
			@Override
			public String k() {
				return P.si.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * AUTOFITROWS gives "autoFitRows", and R and SI give "r" and "si".
	 */
	public static enum AutoFitRows{
		AUTOFITROWS{
			@Override
			public String k() {
				return P.autoFitRows.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},SI {
			@Override
			public String k() {
				return P.si.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * SETSHORTCUTKEY reads P.SetShortcutKey, whose string is "setShortcutKey". COMMANDNAME, KEY,
	 * CTRL, SHIFT, ALT and META give the matching lower-case keys. KEY reads P.key, so it returns
	 * "key", the same string as SetDisplayContentMethod.key.
	 */
	public static enum SetShortcutKey{
		SETSHORTCUTKEY{
			@Override
			public String k() {
				return P.SetShortcutKey.name;
			}
		},COMMANDNAME{
			@Override
			public String k() {
				return P.commandName.name;
			}
		},KEY{
			@Override
			public String k() {
				return P.key.name;
			}
		},CTRL{
			@Override
			public String k() {
				return P.ctrl.name;
			}
		},SHIFT{
			@Override
			public String k() {
				return P.shift.name;
			}
		},ALT{
			@Override
			public String k() {
				return P.alt.name;
			}
		},META{
			@Override
			public String k() {
				return P.meta.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * GETRANGEVALUES gives "getRangeValues", followed by RANGE and the four position and span
	 * keys.
	 */
	public static enum GetRangeValues{
		GETRANGEVALUES{
			@Override
			public String k() {
				return P.getRangeValues.name;
			}
		},RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		}
		;
		public abstract String k();
	}
	
	
	/**
	 * Unlike the enums above, declares no k(). Each constant's only string form is its name(), so
	 * FontStyle.name() is "FontStyle". Renaming a constant changes its name(), and reordering
	 * changes ordinal(), for any caller that relies on either.
	 */
	public static enum ToolbarItemNamesEnum{
		InsertRowAndCol,DeleteRowAndCol,LockCells,UploadFile,FrozenSheets,SwitchView,FontStyle,FontDecoration,ForeAndBackColor,
		CellsBorder,ClearCells,CellFormat,WordWrap,TextAlign,TextIndent,MergeCells,Print,DataValidation,Setting
		;
	}
	
	/**
	 * Also declares no k(). The constant names, mostly lower camel case with a few underscore
	 * forms such as cols_insertColsLeft, are the only strings it carries. The grouping comments do
	 * not affect Java, so ordinal() simply follows textual order across all groups.
	 */
	public static enum ContextMenuItemNamesEnum{
		//table cell
		copy,cut,toggleComment,clearContents,filter,sort,
		//row
		hideRows,unhideRows,
		//column
		hideColumns,unhideColumns,
		//insert row or column
		insertRowOrColumns,insertComment,insertRows,insertRowMany,insertColumns,insertColMany,
		insertRowsTop,insertRowsBottom,insertColsLeft,insertColsRight,
		cols_insertColsLeft,cols_insertColsRight,rows_insertRowsTop,rows_insertRowsBottom,
		//delete row or column
		deleteRows,deleteColumns,
		//paste
		pasteOptions,pasteAll,pasteFormula,pasteValues,pasteFormatting,pasteValuesFormatting,pasteFormulaFormatting,
		//insert copied cells
		insertCopiedCells,rowHeaderinsertCopiedCells,colHeaderinsertCopiedCells,
		//insert cut cells
		insertCutCells,rowHeaderinsertCutCells,colHeaderinsertCutCells,
		//rich text
		richText,
		//others
		insertCopiedRow,insertCopiedCol,clearCellFormula,cellHistoryDataTrace,cellsFormat,deleteRowOrColumns
		;
	}
	
	public static enum WorkAreaEnum{
		colHeader{
			public String k() {
				return P.colHeader.name;
			}
		},rowHeader{
			public String k() {
				return P.rowHeader.name;
			}
		};
	}
	
	/**
	 * The first constant shares the enum's own name, which Java allows, and returns
	 * "controlToolbarItems". NAME uses P.tname and so gives "name"; ISCTL gives "isCtl".
	 */
	public static enum ControlToolbarItems{
		ControlToolbarItems{
			@Override
			public String k() {
				return P.controlToolbarItems.name;
			}
		},NAME{
			@Override
			public String k() {
				return P.tname.name;
			}
		},ISCTL{
			@Override
			public String k() {
				return P.isCtl.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * Again names a constant after its enum; that constant returns "setWorkbookOptions". The
	 * option constants mix cases (AllowCopyPasteExcelStyle, allowExtendPasteRange,
	 * defaultDragFillType, IsProtected), but their k() strings are all lower camel case from P.
	 * IsProtected gives "isProtected", from the same entry as SetWorkSheetOptions.ISPROTECTED.
	 */
	public static enum SetWorkbookOptions{
		SetWorkbookOptions{
			@Override
			public String k() {
				return P.setWorkbookOptions.name;
			}
		},AllowCopyPasteExcelStyle{
			@Override
			public String k() {
				return P.allowCopyPasteExcelStyle.name;
			}
		},allowExtendPasteRange{
			@Override
			public String k() {
				return P.allowExtendPasteRange.name;
			}
		},defaultDragFillType{
			@Override
			public String k() {
				return P.defaultDragFillType.name;
			}
		},IsProtected{
			@Override
			public String k() {
				return P.isProtected.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETWORKSHEETOPTIONS returns "setWorksheetOptions", with a lower-case s in sheet. OPTIONS,
	 * CLIPBOARDOPTIONS and ISPROTECTED give "options", "clipBoardOptions" and "isProtected".
	 */
	public static enum SetWorkSheetOptions{
		SETWORKSHEETOPTIONS{
			@Override
			public String k() {
				return P.setWorkSheetOptions.name;
			}
		},OPTIONS{
			@Override
			public String k() {
				return P.options.name;
			}
		},CLIPBOARDOPTIONS{
			@Override
			public String k() {
				return P.clipBoardOptions.name;
			}
		},ISPROTECTED {
			@Override
			public String k() {
				return P.isProtected.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETSPAN gives "setSpan", followed by RANGE, R, C, RC and CC. ClearCellsStyleMethod has the
	 * same five shared keys behind its own leading key.
	 */
	public static enum SetSpanMethod{
		SETSPAN{
			@Override
			public String k() {
				return P.setSpan.name;
			}
		},RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * CLEARCELLSSTYLE gives "clearCellsStyle", followed by the five shared range keys.
	 */
	public static enum ClearCellsStyleMethod{
		CLEARCELLSSTYLE{
			@Override
			public String k() {
				return P.clearCellsStyle.name;
			}
		},RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETCOLUMNSVISIBLE gives "setColumnsVisible", and COLS, VALUE and SI give "cols", "value" and
	 * "si". SetRowsVisible swaps COLS for ROWS.
	 */
	public static enum SetColumnsVisible{
		SETCOLUMNSVISIBLE{
			@Override
			public String k() {
				return P.setColumnsVisible.name;
			}
		},COLS{
			@Override
			public String k() {
				return P.cols.name;
			}
		},VALUE{
			@Override
			public String k() {
				return P.value.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETROWSVISIBLE gives "setRowsVisible" and ROWS gives "rows". VALUE and SI read the same
	 * entries as in SetColumnsVisible.
	 */
	public static enum SetRowsVisible{
		SETROWSVISIBLE{
			@Override
			public String k() {
				return P.setRowsVisible.name;
			}
		},ROWS{
			@Override
			public String k() {
				return P.rows.name;
			}
		},VALUE{
			@Override
			public String k() {
				return P.value.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * ADDCONTENTMENUITEMS returns "addContextMenuItems" despite the constant's spelling. CALLBACK,
	 * ITEMS, NAME, TEXT and WORKAREA give "callback", "items", "name" (through P.itemName), "text"
	 * and "workArea". Unlike the other enums that have CALLBACK, this one has no INVOKEMETHOD.
	 */
	public static enum AddContextMenuItemsMethod{
		ADDCONTENTMENUITEMS{
			@Override
			public String k() {
				return P.addContextMenuItems.name;
			}
		},CALLBACK{
			@Override
			public String k() {
				return P.callBack.name;
			}
		},ITEMS{
			@Override
			public String k() {
				return P.items.name;
			}
		},NAME{
			@Override
			public String k() {
				return P.itemName.name;
			}
		},TEXT{
			@Override
			public String k() {
				return P.text.name;
			}
		},WORKAREA{
			@Override
			public String k() {
				return P.workArea.name;
			}
		}
		;
		public abstract String k();
	}
	/**
	 * Its name starts in lower case, unlike the other enums. SETHYPERLINKCELL gives
	 * "setHyperLinkCell". Besides the callback, range and span keys, it carries OPTIONS, TEXT,
	 * VALUE, COLOR, VISITEDCOLOR and TOOLTIP, which give "options", "text", "value", "color",
	 * "visitedColor" and "toolTip".
	 */
	public static enum setHyperLinkCellMethod{
		SETHYPERLINKCELL{
			@Override
			public String k() {
				return P.setHyperLinkCell.name;
			}
		},CALLBACK{
			@Override
			public String k() {
				return P.callBack.name;
			}
		},INVOKEMETHOD{
			@Override
			public String k() {
				return P.invokeMethod.name;
			}
		},RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		},OPTIONS{
			@Override
			public String k() {
				return P.options.name;
			}
		},TEXT{
			@Override
			public String k() {
				return P.text.name;
			}
		},VALUE{
			@Override
			public String k() {
				return P.value.name;
			}
		},COLOR{
			@Override
			public String k() {
				return P.color.name;
			}
		},VISITEDCOLOR{
			@Override
			public String k() {
				return P.visitedColor.name;
			}
		},TOOLTIP{
			@Override
			public String k() {
				return P.toolTip.name;
			}
		}
		;
		public abstract String k();
	}

	/**
	 * The leading constant is GETFORMULA, which returns "getFormula". SI, OPTIONS, CALLBACK,
	 * INVOKEMETHOD, R, C and F follow; F gives "f", as SetFormulaMethod.F does.
	 */
	public static enum SetUpdateFrontFormula{
		GETFORMULA{
			@Override
			public String k() {
				return P.getFormula.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		},OPTIONS{
			@Override
			public String k() {
				return P.options.name;
			}
		},CALLBACK{
			@Override
			public String k() {
				return P.callBack.name;
			}
		},INVOKEMETHOD{
			@Override
			public String k() {
				return P.invokeMethod.name;
			}
		},R{
			@Override
			public String k() {
				return P.r.name;
			}
		},C{
			@Override
			public String k() {
				return P.c.name;
			}
		},F{
			@Override
			public String k() {
				return P.f.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SETSHEETDEFAULTS gives "setSheetDefaults". SI, SETTING, ROWHEIGHT and COLWIDTH give "si",
	 * "setting", "rowHeight" and "colWidth".
	 */
	public static enum SetSheetDefaultsMethod{
		SETSHEETDEFAULTS{
			@Override
			public String k() {
				return P.setSheetDefaults.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		},SETTING{
			@Override
			public String k() {
				return P.setting.name;
			}
		},ROWHEIGHT{
			@Override
			public String k() {
				return P.rowHeight.name;
			}
		},COLWIDTH{
			@Override
			public String k() {
				return P.colWidth.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * COPYCELLSTO gives "copyCellsTo", and FROMROW, FROMCOL, TOROW and TOCOL give camel-case keys
	 * of the same spelling. RANGE, RC, CC, SI and TYPE give "range", "rc", "cc", "si" and "type".
	 * There are no R or C constants here.
	 */
	public static enum CopyCellsToMethod{
		COPYCELLSTO{
			@Override
			public String k() {
				return P.copyCellsTo.name;
			}
		},RANGE{
			@Override
			public String k() {
				return P.range.name;
			}
		},FROMROW{
			@Override
			public String k() {
				return P.fromRow.name;
			}
		},FROMCOL{ 
			@Override
			public String k() {
				return P.fromCol.name;
			}
		},TOROW{ 
			@Override
			public String k() {
				return P.toRow.name;
			}
		},TOCOL{
			@Override
			public String k() {
				return P.toCol.name;
			}
		},RC{
			@Override
			public String k() {
				return P.rc.name;
			}
		},CC{
			@Override
			public String k() {
				return P.cc.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		},TYPE{
			@Override
			public String k() {
				return P.type.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * SHOWLOCKCELL gives "showLockCell", and SHOWLOCK and SI give "showLock" and "si".
	 */
	public static enum ShowLockCell{
		SHOWLOCKCELL{
			@Override
			public String k() {
				return P.showLockCell.name;
			}
		},SHOWLOCK{
			@Override
			public String k() {
				return P.showLock.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * GETLOCKEDCELLS gives "getLockedCells". CALLBACK, INVOKEMETHOD, SI and COMPRESSION give
	 * "callback", "invokemethod", "si" and "compression".
	 */
	public static enum GetLockedCells{
		GETLOCKEDCELLS{
			@Override
			public String k() {
				return P.getLockedCells.name;
			}
		},CALLBACK{
			@Override
			public String k() {
				return P.callBack.name;
			}
		},INVOKEMETHOD{
			@Override
			public String k() {
				return P.invokeMethod.name;
			}
		},SI{
			@Override
			public String k() {
				return P.si.name;
			}
		},COMPRESSION{
			@Override
			public String k() {
				return P.compression.name;
			}
		}
		;
		public abstract String k();
	}
	
	/**
	 * Registry of every key string in the file. Each private static field is a P built from the
	 * string that k() returns and a MultiLangEnumBridge made from a Chinese text, an id of the
	 * form SpreadProperties_N and fi-bcm-common. The fields are initialized in textual order when
	 * P is first initialized. If any constructor there throws, P's initialization fails: Java
	 * reports ExceptionInInitializerError on that first use and NoClassDefFoundError on later
	 * ones, so every k() in the file stops working at once.
	 */
	static class P {
		private static P updataValue = new P("updataValue", new MultiLangEnumBridge("更新单元格内容","SpreadProperties_0", "fi-bcm-common"));
		private static P fieldInsertRow = new P("fieldInsertRow", new MultiLangEnumBridge("插入选择范围内行，选择行下移","SpreadProperties_1", "fi-bcm-common"));
		private static P fieldInsertCol = new P("fieldInsertCol", new MultiLangEnumBridge("插入选择范围内列，选择列右移","SpreadProperties_2", "fi-bcm-common"));
		/**
		 * Field name and string diverge here: the field is fieldDelRow, but k() returns
		 * "fieldDeleteRow", and fieldDelCol behaves the same way. The same holds further down for
		 * AddRows ("insertRow"), zoomChangeSet ("setZoom") and setF7TypeCell ("setFListCell").
		 * Only the first constructor argument reaches callers, so check it before reusing a field.
		 */
		private static P fieldDelRow = new P("fieldDeleteRow", new MultiLangEnumBridge("删除选择范围内行，选择行上移","SpreadProperties_3", "fi-bcm-common"));
		private static P fieldDelCol = new P("fieldDeleteCol", new MultiLangEnumBridge("删除选择范围内列，选择列左移","SpreadProperties_4", "fi-bcm-common"));
		private static P AddRows = new P("insertRow", new MultiLangEnumBridge("插入指定行，选择行下移","SpreadProperties_5", "fi-bcm-common"));
		private static P AddCols = new P("insertCol", new MultiLangEnumBridge("插入指定列，选择列右移","SpreadProperties_6", "fi-bcm-common"));
		private static P AppendRows = new P("appendRows",  new MultiLangEnumBridge("在工作表尾部追加行","SpreadProperties_7", "fi-bcm-common"));
		private static P AppendCols = new P("appendCols",  new MultiLangEnumBridge("在工作表尾部追加列","SpreadProperties_8", "fi-bcm-common"));
		private static P DelRows = new P("deleteRow",  new MultiLangEnumBridge("删除选择行，选择行上移","SpreadProperties_9", "fi-bcm-common"));
		private static P DelCols = new P("deleteCol",  new MultiLangEnumBridge("删除选择列，选择列左移","SpreadProperties_10", "fi-bcm-common"));
		private static P setCellStyle = new P("setCellStyle", new MultiLangEnumBridge("设置表格样式方法","SpreadProperties_11", "fi-bcm-common"));
		private static P zoomChangeLicense  = new P("zoomChangeLicense", new MultiLangEnumBridge("开启缩放监听","SpreadProperties_12", "fi-bcm-common"));
		private static P zoomChangeSet  = new P("setZoom", new MultiLangEnumBridge("设置缩放比例","SpreadProperties_13", "fi-bcm-common"));
		private static P setF7TypeCell  = new P("setFListCell", new MultiLangEnumBridge("设置单元格F7格式","SpreadProperties_14", "fi-bcm-common"));
		private static P resetCell = new P("resetCell", new MultiLangEnumBridge("重置单元格格式","SpreadProperties_15", "fi-bcm-common"));
		private static P setSpreadJson = new P("setSpreadJson", new MultiLangEnumBridge("设置初始化表格的json内容","SpreadProperties_16", "fi-bcm-common"));
		/**
		 * Reuses SpreadProperties_16 and the text of setSpreadJson, so getDescription returns the
		 * same string for both entries.
		 */
		private static P setSheetName = new P("setSheetName", new MultiLangEnumBridge("设置初始化表格的json内容","SpreadProperties_16", "fi-bcm-common"));
		private static P registerCustomFormula = new P("registerCustomFormula", new MultiLangEnumBridge("注册spread自定义公式","SpreadProperties_17", "fi-bcm-common"));
		private static P setCustomFormulaCell = new P("setCustomFormulaCell", new MultiLangEnumBridge("设置单元格公式格式，带公式图标","SpreadProperties_18", "fi-bcm-common"));
		private static P setFormula = new P("setFormula",new MultiLangEnumBridge("设置公式","SpreadProperties_19", "fi-bcm-common"));
		private static P getSpreadJson = new P("getSpreadJson",new MultiLangEnumBridge("获取前端spreadjson串" ,"SpreadProperties_20", "fi-bcm-common"));
		private static P setSelections = new P("setSelections",new MultiLangEnumBridge("设置前端spread选中范围" ,"SpreadProperties_21", "fi-bcm-common"));
		private static P lockSheet = new P("lockSheet",new MultiLangEnumBridge("锁定页签" ,"SpreadProperties_22", "fi-bcm-common"));
		private static P unlockSheet = new P("unlockSheet",new MultiLangEnumBridge("解锁页签" ,"SpreadProperties_23", "fi-bcm-common"));
		private static P lockCell = new P("lockCell",new MultiLangEnumBridge("锁定单元格" ,"SpreadProperties_24", "fi-bcm-common"));
		private static P unlockCell = new P("unlockCell",new MultiLangEnumBridge("解锁单元格" ,"SpreadProperties_25", "fi-bcm-common"));
		private static P showLockCell = new P("showLockCell",new MultiLangEnumBridge("是否显示锁定单元格" ,"SpreadProperties_141", "fi-bcm-common"));
		private static P exportExcelFile = new P("exportExcelFile",new MultiLangEnumBridge("前端spread表格导出excel文件" ,"SpreadProperties_26", "fi-bcm-common"));
		/**
		 * The field name is all lower case, while the string is "batchExportExcelFiles". It also
		 * reuses SpreadProperties_26 and the text of exportExcelFile, so the two share a
		 * description.
		 */
		private static P batchexportexcelfiles = new P("batchExportExcelFiles",new MultiLangEnumBridge("前端spread表格导出excel文件" ,"SpreadProperties_26", "fi-bcm-common"));
		private static P lockToolbarItems = new P("lockToolbarItems", new MultiLangEnumBridge("锁定工具栏","SpreadProperties_27", "fi-bcm-common"));
		private static P hideContextMenuItems = new P("hideContextMenuItems", new MultiLangEnumBridge("隐藏表格右键菜单","SpreadProperties_28", "fi-bcm-common"));
		private static P subMenu = new P("subMenu", new MultiLangEnumBridge("右键菜单子菜单","SpreadProperties_146", "fi-bcm-common"));
		private static P callBackAction = new P("callbackAction", new MultiLangEnumBridge("回调函数","SpreadProperties_29", "fi-bcm-common"));
		private static P setColumnsWidth = new P("setColumnsWidth", new MultiLangEnumBridge("设置列宽","SpreadProperties_30", "fi-bcm-common"));
		private static P setRowsHeight = new P("setRowsHeight", new MultiLangEnumBridge("设置行高","SpreadProperties_31", "fi-bcm-common"));
		private static P setDisplayCenterText = new P("setDisplayCenterText",new MultiLangEnumBridge("设置状态栏中间的文本","SpreadProperties_32", "fi-bcm-common") );
		private static P setDisplayContent = new P("setDisplayContent",new MultiLangEnumBridge("设置状态栏的文本","SpreadProperties_33", "fi-bcm-common") );
		private static P closeToolBar = new P("closeToolbar",new MultiLangEnumBridge("隐藏spread工具栏","SpreadProperties_34", "fi-bcm-common") );
		private static P autoFitColumns = new P("autoFitColumns",new MultiLangEnumBridge("自适应列宽","SpreadProperties_35", "fi-bcm-common"));
		private static P autoFitRows = new P("autoFitRows",new MultiLangEnumBridge("自适应行宽","SpreadProperties_36", "fi-bcm-common"));
		private static P setWorkbookOptions = new P("setWorkbookOptions",new MultiLangEnumBridge("设置表格粘贴选择设置，比如不粘贴excel的样式，值粘贴值","SpreadProperties_37", "fi-bcm-common"));
		private static P setSpan = new P("setSpan",new MultiLangEnumBridge("合并指定区域的单元格","SpreadProperties_38", "fi-bcm-common"));
		private static P clearCellsStyle = new P("clearCellsStyle",new MultiLangEnumBridge("清除单元格格式","SpreadProperties_39", "fi-bcm-common"));
		private static P SetShortcutKey = new P("setShortcutKey",new MultiLangEnumBridge("设置spread快捷键，即注册快捷键","SpreadProperties_40", "fi-bcm-common"));
		private static P setColumnsVisible = new P("setColumnsVisible",new MultiLangEnumBridge("显示或隐藏指定的列","SpreadProperties_41", "fi-bcm-common"));
		private static P setWorkSheetOptions = new P("setWorksheetOptions",new MultiLangEnumBridge("设置对当前工作簿的保护","SpreadProperties_42", "fi-bcm-common"));
		private static P getRangeValues = new P("getRangeValues",new MultiLangEnumBridge("同步前端指定范围内数据到后端，调用updateValue指令","SpreadProperties_43", "fi-bcm-common"));
		private static P addContextMenuItems = new P("addContextMenuItems",new MultiLangEnumBridge("增加右键菜单项","SpreadProperties_44", "fi-bcm-common"));
		private static P setHyperLinkCell = new P("setHyperLinkCell",new MultiLangEnumBridge("设置超链接单元格","SpreadProperties_45", "fi-bcm-common"));
		private static P setRowFilter = new P("setRowFilter",new MultiLangEnumBridge("设置过滤","SpreadProperties_46", "fi-bcm-common"));
		private static P copyCellsTo = new P("copyCellsTo",new MultiLangEnumBridge("复制指定区域的单元格到另一个区域","SpreadProperties_127", "fi-bcm-common"));
		private static P setSheetDefaults = new P("setSheetDefaults",new MultiLangEnumBridge("设置表格默认配置","SpreadProperties_136", "fi-bcm-common"));

		private static P setComboCell = new P("setComboCell", new MultiLangEnumBridge("设置下拉列表类型单元格", "SpreadProperties_134", "fi-bcm-common"));
		private static P hideZero = new P("hideZero", new MultiLangEnumBridge("将零显示为空白", "SpreadProperties_138", "fi-bcm-common"));
		private static P getLockedCells = new P("getLockedCells", new MultiLangEnumBridge("获取锁定单元格", "SpreadProperties_144", "fi-bcm-common"));

		/**
		 * From here on, the entries are parameter keys shared across enums. r, c, rc and cc back
		 * every R, C, RC and CC constant in the file, so changing one of these strings changes the
		 * keys of many operations at once.
		 */
		private static P r = new P("r", new MultiLangEnumBridge("开始行号","SpreadProperties_47", "fi-bcm-common"));
		private static P c = new P("c", new MultiLangEnumBridge("开始列号","SpreadProperties_48", "fi-bcm-common"));
		private static P rc = new P("rc", new MultiLangEnumBridge("跨行数","SpreadProperties_49", "fi-bcm-common"));
		private static P cc = new P("cc", new MultiLangEnumBridge("跨列数","SpreadProperties_50", "fi-bcm-common"));
		private static P frozenSheet = new P("frozenSheet", new MultiLangEnumBridge("冻结行列","SpreadProperties_51", "fi-bcm-common"));
		private static P tr = new P("tr",new MultiLangEnumBridge("第二条行冻结线所在的位置，默认值0","SpreadProperties_52", "fi-bcm-common"));
		private static P tc = new P("tc", new MultiLangEnumBridge("第二条列冻结线所在的位置，默认值0","SpreadProperties_53", "fi-bcm-common"));
		private static P flc = new P("flc", new MultiLangEnumBridge("冻结线的颜色，默认值'red'","SpreadProperties_54", "fi-bcm-common"));
		/**
		 * Read by the SI constants of many enums, so a change to this string affects freezing,
		 * auto-fit, visibility, sheet defaults, copying, lock display and locked-cell queries
		 * together.
		 */
		private static P si = new P("si", new MultiLangEnumBridge("冻结行列，第几张表，默认值0","SpreadProperties_55", "fi-bcm-common"));
		private static P v = new P("v", new MultiLangEnumBridge("值","SpreadProperties_56", "fi-bcm-common"));
		private static P range = new P("range", new MultiLangEnumBridge("区域范围","SpreadProperties_57", "fi-bcm-common"));
		private static P index = new P("index", new MultiLangEnumBridge("选择行或列坐标","SpreadProperties_58", "fi-bcm-common"));
		private static P num = new P("num", new MultiLangEnumBridge("长度","SpreadProperties_59", "fi-bcm-common"));
		private static P count = new P("count", new MultiLangEnumBridge("操作数，如插入多少行或列","SpreadProperties_60", "fi-bcm-common"));
		private static P styleIndex = new P("styleIndex", new MultiLangEnumBridge("插入的行列继承哪行列样式","SpreadProperties_61", "fi-bcm-common"));
		private static P style = new P("style", new MultiLangEnumBridge("样式","SpreadProperties_62", "fi-bcm-common"));
		/**
		 * The style keys use short codes unrelated to their field names; for example, backColor
		 * holds "bkc" and directionAlign holds "va". To find the code a SetCellStyleMethod
		 * constant returns, trace it through its field here.
		 */
		private static P backColor = new P("bkc", new MultiLangEnumBridge("背景色，如：#00ff00","SpreadProperties_63", "fi-bcm-common"));
		private static P horizontalAlign = new P("ha", new MultiLangEnumBridge("水平对齐方式，如：1","SpreadProperties_64", "fi-bcm-common"));
		private static P directionAlign = new P("va", new MultiLangEnumBridge("垂直对齐方式，如：1","SpreadProperties_65", "fi-bcm-common"));
		private static P border = new P("bl", new MultiLangEnumBridge("边框，如：bl{blc['','','',''],bls['','','','']}","SpreadProperties_66", "fi-bcm-common"));
		private static P borderColor = new P("blc", new MultiLangEnumBridge("边框颜色，如：blc{'','','',''}","SpreadProperties_67", "fi-bcm-common"));
		private static P borderStyle = new P("bls", new MultiLangEnumBridge("边框样式，如：bls{'thin','thick','medium',''}","SpreadProperties_68", "fi-bcm-common"));
		private static P foreColor = new P("frc",new MultiLangEnumBridge("前景色，如：#00ff00","SpreadProperties_69", "fi-bcm-common") );
		/**
		 * Holds "f", the same string as the formula entry f below. Both can exist because only the
		 * field names, not the strings, must be unique.
		 */
		private static P font = new P("f", new MultiLangEnumBridge("字体，如：8pt,Serial","SpreadProperties_70", "fi-bcm-common"));
		private static P lock = new P("l", new MultiLangEnumBridge("锁定，如：true","SpreadProperties_71", "fi-bcm-common"));
		private static P textDecoration = new P("td",new MultiLangEnumBridge("文字下横线，如：1","SpreadProperties_72", "fi-bcm-common") );
		private static P format = new P("fm",new MultiLangEnumBridge("设置单元格格式，如：'0.00%'","SpreadProperties_73", "fi-bcm-common") );
		private static P ww = new P("ww", new MultiLangEnumBridge("设置单元格是否自动换行","SpreadProperties_74", "fi-bcm-common"));
		private static P stf = new P("stf", new MultiLangEnumBridge("指示内容是否收缩以适应","SpreadProperties_75", "fi-bcm-common"));
		private static P CELL = new P("cell", new MultiLangEnumBridge("单元格标识","SpreadProperties_76", "fi-bcm-common"));
		private static P selectType = new P("selectType",new MultiLangEnumBridge("F7单维度和多维度类型设置，为了支持模糊查询用，0：单维度 1：多维度","SpreadProperties_77", "fi-bcm-common"));
		private static P displayStyle = new P("dst", new MultiLangEnumBridge("显示风格，1为下拉","SpreadProperties_78", "fi-bcm-common"));
		private static P formulaName = new P("formulaName",new MultiLangEnumBridge("注册公式名","SpreadProperties_79", "fi-bcm-common"));
		private static P argsNum = new P("argsNum",new MultiLangEnumBridge("公式参数个数","SpreadProperties_80", "fi-bcm-common"));
		/**
		 * Stored all in lower case, so every CALLBACK constant returns "callback", not "callBack".
		 * invokeMethod below likewise holds "invokemethod".
		 */
		private static P callBack = new P("callback", new MultiLangEnumBridge("回调spread组件的接收方法","SpreadProperties_81", "fi-bcm-common"));
		private static P invokeMethod = new P("invokemethod",new MultiLangEnumBridge("回调插件plugin的接口","SpreadProperties_82", "fi-bcm-common"));
		private static P f = new P("f", new MultiLangEnumBridge("公式","SpreadProperties_83", "fi-bcm-common"));
		private static P returnType = new P("returnType",new MultiLangEnumBridge("公式计算返回结果类型，1：数值 2：字符串","SpreadProperties_84", "fi-bcm-common"));
		private static P descriptionInfo = new P("descriptionInfo",new MultiLangEnumBridge("公式描述信息","SpreadProperties_85", "fi-bcm-common"));
		private static P description2 = new P("description",new MultiLangEnumBridge("公式描述","SpreadProperties_86", "fi-bcm-common"));
		private static P parameters = new P("parameters",new MultiLangEnumBridge("公式参数说明","SpreadProperties_87", "fi-bcm-common"));
		/**
		 * name2, tname and itemName all hold "name". Each enum picks one of them by field, but
		 * callers see the same string.
		 */
		private static P name2 = new P("name",new MultiLangEnumBridge("公式参数key","SpreadProperties_88", "fi-bcm-common"));
		private static P fileName = new P("fileName",new MultiLangEnumBridge("文件名","SpreadProperties_89", "fi-bcm-common"));
		private static P tname = new P("name",new MultiLangEnumBridge("工具栏名或菜单名","SpreadProperties_90", "fi-bcm-common"));
		private static P isLock = new P("isLock",new MultiLangEnumBridge("锁定与否","SpreadProperties_91", "fi-bcm-common"));

		private static P isHide = new P("isHide",new MultiLangEnumBridge("隐藏与否","SpreadProperties_92", "fi-bcm-common"));
		/**
		 * Read by SetDisplayCenterTextMethod, SetDisplayContentMethod, AddContextMenuItemsMethod
		 * and setHyperLinkCellMethod, so all four return "text" from this single entry.
		 */
		private static P text = new P("text",new MultiLangEnumBridge("状态栏中间的文本","SpreadProperties_93", "fi-bcm-common"));
		private static P print = new P("Print", new MultiLangEnumBridge("打印","SpreadProperties_94", "fi-bcm-common"));
		private static P controlToolbarItems = new P("controlToolbarItems", new MultiLangEnumBridge("设置需要跟后端交互的工具栏按钮","SpreadProperties_95", "fi-bcm-common"));
		private static P isCtl = new P("isCtl", new MultiLangEnumBridge("设置是否跟后端交互","SpreadProperties_96", "fi-bcm-common"));
		private static P key = new P("key", new MultiLangEnumBridge("状态栏各个区域","SpreadProperties_97", "fi-bcm-common"));
		private static P s = new P("s", new MultiLangEnumBridge("状态栏区域样式","SpreadProperties_98", "fi-bcm-common"));
		private static P w = new P("w",new MultiLangEnumBridge("状态栏区域样式宽度","SpreadProperties_99", "fi-bcm-common"));
		private static P fc = new P("fc", new MultiLangEnumBridge("状态栏区域样式字体颜色","SpreadProperties_100", "fi-bcm-common"));
		private static P gr = new P("gr", new MultiLangEnumBridge("状态栏区域样式布局","SpreadProperties_101", "fi-bcm-common"));
		private static P allowCopyPasteExcelStyle = new P("allowCopyPasteExcelStyle", new MultiLangEnumBridge("粘贴选项设置","SpreadProperties_102", "fi-bcm-common"));
		private static P commandName = new P("commandName", new MultiLangEnumBridge("快捷键命令名","SpreadProperties_103", "fi-bcm-common"));
		/**
		 * Holds "key", the same string as the key entry above.
		 */
		private static P shortkey = new P("key", new MultiLangEnumBridge("快捷键键盘ASCII","SpreadProperties_104", "fi-bcm-common"));
		private static P ctrl = new P("ctrl", new MultiLangEnumBridge("快捷键组合是否按下ctrl","SpreadProperties_105", "fi-bcm-common"));
		private static P shift = new P("shift", new MultiLangEnumBridge("快捷键组合是否按下shift","SpreadProperties_106", "fi-bcm-common"));
		private static P alt = new P("alt", new MultiLangEnumBridge("快捷键组合是否按下alt","SpreadProperties_107", "fi-bcm-common"));
		private static P meta = new P("meta", new MultiLangEnumBridge("快捷键组合是否按下meta","SpreadProperties_108", "fi-bcm-common"));
		private static P cols = new P("cols", new MultiLangEnumBridge("列的索引，整形数组","SpreadProperties_109", "fi-bcm-common"));
		/**
		 * Shared by SetColumnsVisible, SetRowsVisible and setHyperLinkCellMethod, each of which
		 * returns "value" from this entry.
		 */
		private static P value = new P("value", new MultiLangEnumBridge("显示还是隐藏：true or false","SpreadProperties_110", "fi-bcm-common"));
		private static P options = new P("options", new MultiLangEnumBridge("选项","SpreadProperties_111", "fi-bcm-common"));
		private static P isProtected = new P("isProtected", new MultiLangEnumBridge("是否保护：true or false","SpreadProperties_112", "fi-bcm-common"));
		private static P clipBoardOptions = new P("clipBoardOptions", new MultiLangEnumBridge("spread的ctrlV粘贴选项：0（默认），1（值），2（格式），3（公式）","SpreadProperties_113", "fi-bcm-common"));
		private static P setRowsVisible = new P("setRowsVisible", new MultiLangEnumBridge("显示或隐藏指定的行","SpreadProperties_114", "fi-bcm-common"));
		private static P rows = new P("rows", new MultiLangEnumBridge("行的索引，整形数组","SpreadProperties_115", "fi-bcm-common"));
		private static P items = new P("items", new MultiLangEnumBridge("右键菜单项内容" ,"SpreadProperties_116", "fi-bcm-common"));
		private static P workArea = new P("workArea", new MultiLangEnumBridge("新增菜单项的作用区域","SpreadProperties_117", "fi-bcm-common"));
		private static P itemName = new P("name", new MultiLangEnumBridge("右键菜单项名称","SpreadProperties_118", "fi-bcm-common"));
		private static P allowExtendPasteRange = new P("allowExtendPasteRange", new MultiLangEnumBridge("指定如果粘贴范围不足以进行粘贴，是否扩展粘贴范围","SpreadProperties_119", "fi-bcm-common"));
		private static P defaultDragFillType = new P("defaultDragFillType", new MultiLangEnumBridge("表示拖默认的填充类型（复制单元格：0，以序列方式填充：1，仅填充格式：2，不带格式填充：3，默认：5）","SpreadProperties_120", "fi-bcm-common"));

		private static P color = new P("color", new MultiLangEnumBridge("超链接的颜色","SpreadProperties_121", "fi-bcm-common"));
		private static P visitedColor = new P("visitedColor", new MultiLangEnumBridge("访问过的超链接的颜色","SpreadProperties_122", "fi-bcm-common"));
		private static P toolTip = new P("toolTip",new MultiLangEnumBridge("鼠标悬浮在超链接上的提示","SpreadProperties_123", "fi-bcm-common") );

		private static P ti = new P("ti", new MultiLangEnumBridge("缩进显示","SpreadProperties_124", "fi-bcm-common"));
		/**
		 * Reuses SpreadProperties_62 and the text of style, so getDescription gives the same
		 * string for data and style.
		 */
		private static P data = new P("data", new MultiLangEnumBridge("样式","SpreadProperties_62", "fi-bcm-common"));

		private static P lockClickable = new P("lockClickable",new MultiLangEnumBridge("允许锁定状态下的f7是否可以启动","SpreadProperties_125", "fi-bcm-common") );
		private static P getFormula = new P("getFormula",new MultiLangEnumBridge("获取公式","SpreadProperties_126", "fi-bcm-common"));
		private static P fromRow = new P("fromRow", new MultiLangEnumBridge("复制行号","SpreadProperties_128", "fi-bcm-common"));
		private static P fromCol = new P("fromCol", new MultiLangEnumBridge("复制列号","SpreadProperties_129", "fi-bcm-common"));
		private static P toRow = new P("toRow", new MultiLangEnumBridge("插入行号","SpreadProperties_130", "fi-bcm-common"));
		private static P toCol = new P("toCol", new MultiLangEnumBridge("插入列号","SpreadProperties_131", "fi-bcm-common"));
		private static P type = new P("type", new MultiLangEnumBridge("粘贴方式：0（粘贴所有），1（粘贴值），2（粘贴样式）","SpreadProperties_132", "fi-bcm-common"));
		private static P isUndo = new P("isUndo", new MultiLangEnumBridge("撤销","SpreadProperties_133", "fi-bcm-common"));
		private static P setting= new P("setting", new MultiLangEnumBridge("设置","SpreadProperties_137", "fi-bcm-common"));
		private static P rowHeight= new P("rowHeight", new MultiLangEnumBridge("行高","SpreadProperties_139", "fi-bcm-common"));
		private static P colWidth= new P("colWidth", new MultiLangEnumBridge("列宽","SpreadProperties_140", "fi-bcm-common"));
		private static P showLock= new P("showLock", new MultiLangEnumBridge("是否展示锁定：true（显示），false（不显示）","SpreadProperties_142", "fi-bcm-common"));
		private static P allowSingleUnlock= new P("allowSingleUnlock", new MultiLangEnumBridge("锁定整个工具栏后，是否支持单独解锁某个工具栏：true（支持），false（不支持）","SpreadProperties_143", "fi-bcm-common"));
		private static P compression= new P("compression", new MultiLangEnumBridge("是否压缩：true（压缩），false（不压缩）","SpreadProperties_145", "fi-bcm-common"));

		private static P colHeader= new P("colHeader", new MultiLangEnumBridge("列头","SpreadProperties_147", "fi-bcm-common"));
		private static P rowHeader= new P("rowHeader", new MultiLangEnumBridge("行头","SpreadProperties_148", "fi-bcm-common"));
		/**
		 * Set once by the constructor; the k() bodies read this field directly rather than calling
		 * getName().
		 */
		private String name;
		/**
		 * Kept so that getDescription can load the text when asked; P stores no loaded copy.
		 */
		private MultiLangEnumBridge bridge;

		/**
		 * Package-private, and P itself is package-private, so code outside this package cannot
		 * create entries. Within this file, every instance is one of the static fields above.
		 */
		P(String name,MultiLangEnumBridge bridge) {
			this.name = name;
			this.bridge = bridge;
		}

		/**
		 * Returns the same string that the k() bodies read through the field.
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Delegates to bridge.loadKDString() on every call, since P keeps no copy of the text.
		 * Every entry above passes a newly built bridge, so bridge is never null here.
		 */
		public String getDescription() {
			return bridge.loadKDString();
		}
	}


}
