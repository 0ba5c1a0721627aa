/*
 * Builds one list row for each customs declaration, turning a DeclarationModel's status codes,
 * clearance type, timestamp, agent and memo into label text, colours and backgrounds. getView
 * inflates or reuses a row, looks up its TextViews into a DeclareItem, then fills them in a fixed
 * order in which later blocks may overwrite the declaration-type label set by earlier ones. The
 * adapter works directly on the list reference passed to the constructor, and addItems appends to
 * that same list before asking the ListView to redraw.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltevan.client.R;
import com.peltevan.client.model.DeclarationModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/****************************************************************************
*    Description     신고내역 List 항목을 표시하는 Adapter
*****************************************************************************/
public class DeclareListAdapter extends BaseAdapter
{
	//=======================================================================
	// Member variable declaration
	//=======================================================================
    private Context                      context;
    /**
     * Holds the caller's list itself rather than a copy, so addItems also grows the caller's list;
     * it may be null, which getCount reports as zero rows.
     */
    private ArrayList<DeclarationModel> declareInfoList;

	//=======================================================================
	// 항목의 구성 Class 선언
	//=======================================================================
	static class DeclareItem
	{
		/**
		 * Row view holder, filled anew by findViewById on every getView call and then stored as
		 * the row's tag.
		 */
		TextView txt_declare_type;                  //신고유형
		TextView txt_declare_num;                   //신고번호
		TextView txt_date;                          //최종 수정일시
		TextView txt_clearance_type;                //신고구분(C1, C2, C3, RL)
		TextView txt_agent;                         //신고대리인
		TextView txt_memo;                          //신고물품 통제 메모
		TextView txt_inspection_status;             //검사 상태
		/**
		 * Shown only for declarations whose status is "9"; for every other status it is made
		 * invisible but still keeps its space in the layout.
		 */
		TextView txt_sponsor;
	}

	//=======================================================================
	// 생성자 정의  
	//=======================================================================
	public DeclareListAdapter(ArrayList<DeclarationModel> declareInfoList, Context context)
	{
		this.declareInfoList = declareInfoList;
		this.context         = context;
    }

	//=======================================================================
	// BaseAdapter.getCount() override 
	//=======================================================================
	public int getCount()
	{
		// A null list gives an empty ListView instead of failing, so getItem is only reached for
		// positions below this count.
		return (declareInfoList == null) ? 0 : declareInfoList.size();
	}

	//=======================================================================
	// BaseAdapter.getItem() override 
	//=======================================================================
	public Object getItem(int position)
	{
		return declareInfoList.get(position);
	}

	//=======================================================================
	// BaseAdapter.getItemId() override 
	//=======================================================================
	public long getItemId(int position)
	{
		// Uses the row position as the id, so ids are not stable when items are inserted ahead of
		// existing ones.
		return position;
	}

	/**********************************************************************
	*  EXPLANATION : 신고내역 항목을 표시할 View Item Create
	*  
	*     PARAMs    : position - List에서 해당 항목의 위치
	*                convertView - 재사용 View
	*                parent  - ViewGroup
	* 
	*      RETURN    : View Item
	***********************************************************************/
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View rowView = convertView;
		// A fresh holder is made on every call; the tag set on the row at the end is never read
		// back here.
		DeclareItem item = new DeclareItem();		
	    
		if (rowView == null)
	    {
	        // Inflating with no parent means the root's layout params from XML are not applied; a
	        // non-null convertView is reused as is, so every field below must be set explicitly to
	        // clear values left by the previous row.
	        rowView = LayoutInflater.from(context).inflate(R.layout.clearance_item, null);
	    }
	    
		item.txt_declare_type       = (TextView) rowView.findViewById(R.id.txt_declare_type);
		item.txt_declare_num        = (TextView) rowView.findViewById(R.id.txt_declare_num);
		item.txt_date               = (TextView) rowView.findViewById(R.id.txt_date);
		item.txt_clearance_type     = (TextView) rowView.findViewById(R.id.txt_clearance_type);
		item.txt_agent              = (TextView) rowView.findViewById(R.id.txt_agent);
		item.txt_memo               = (TextView) rowView.findViewById(R.id.txt_memo);
		item.txt_inspection_status  = (TextView) rowView.findViewById(R.id.txt_inspection_status);
		item.txt_sponsor            = (TextView)rowView.findViewById(R.id.txt_sponsor);

		DeclarationModel declarationModel = (DeclarationModel)getItem(position);
		// A recycled row starts from the blank label a new row has, for statuses that set none.
		item.txt_declare_type.setText("");
		item.txt_declare_type.setBackgroundResource(0);

		//신고화물
		if(declarationModel.getStatus().equals("9")){
			// The released label set here survives only when the clearance type is non-empty,
			// because an empty type later replaces it with the not-registered label.
			item.txt_sponsor.setVisibility(View.VISIBLE);

			item.txt_declare_type.setText(context.getString(R.string.clearance_is_released));
			item.txt_declare_type.setTextColor (Color.parseColor("#23d1c2"));
			item.txt_declare_type.setBackgroundResource(R.drawable.bg_light_green04);

		}else{
			item.txt_sponsor.setVisibility(View.INVISIBLE);
		}
		
		
		// Output keeps only minutes, so any seconds in the source timestamp are dropped.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");     //Date-Time Format 지정
		
		try{
			// An ISO-style value such as "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm:ss"
			// after the replaces; parse reads from the start and ignores the trailing ":ss", and
			// format then prints only up to the minutes.
			Date date       = sdf.parse(declarationModel.getLastUpdate().replace("Z", "").replace("T", " "));   //Date-Time Format 변환
			String strValidDate = sdf.format(date);                //Date-Time 변환
			item.txt_date.setText(strValidDate);
		} catch (ParseException e) {
			// On a parse failure txt_date is left untouched, so a recycled row keeps the date text
			// it showed before.
			e.printStackTrace();
		}

		//신고대리인
		if(declarationModel.getAgent().equals(""))
			item.txt_agent.setVisibility(View.INVISIBLE);
		else
		{
			item.txt_agent.setVisibility(View.VISIBLE);
			// An empty agent hides the view (INVISIBLE keeps its space); otherwise the broker role
			// label is joined to the agent name with a full-width colon.
			item.txt_agent.setText(context.getString(R.string.role_customs_broker)+"："+declarationModel.getAgent());
		}
        

		// Both an empty memo and the literal text "null" count as no memo, and both cases keep the
		// memo line visible with the restriction label followed by the "none" string.
		if(declarationModel.getMemo().equals("") || declarationModel.getMemo().equals("null"))
		{
			item.txt_memo.setVisibility(View.VISIBLE);
			item.txt_memo.setText(context.getString(R.string.quote_update_restriction) + context.getString(R.string.none));
		}	
		else
		{
			item.txt_memo.setVisibility(View.VISIBLE);
			item.txt_memo.setText(context.getString(R.string.quote_update_restriction) + declarationModel.getMemo());
		}

		// A null or empty clearance type takes the gray not-registered branch. Otherwise statuses
		// 3 and 4 set the release label, and any other status keeps the label set above (blank
		// unless the status is 9).
		if(declarationModel.getClearanceType() != null && !declarationModel.getClearanceType().equals("")){
			if(declarationModel.getStatus().equals("3")){
				item.txt_declare_type.setText(context.getString(R.string.clearance_no_release));
				item.txt_declare_type.setTextColor (Color.parseColor("#0099FF"));
				item.txt_declare_type.setBackgroundResource(R.drawable.bg_light_blue);
			}else if(declarationModel.getStatus().equals("4")){
				item.txt_declare_type.setText(context.getString(R.string.clearance_is_released));
				item.txt_declare_type.setTextColor (Color.parseColor("#23d1c2"));
				item.txt_declare_type.setBackgroundResource(R.drawable.bg_light_green04);
			}
			// Only C1, C2, C3 and RL get a badge; any other non-empty code leaves
			// txt_clearance_type as it was, which on a recycled row is the previous row's badge.
			if(declarationModel.getClearanceType().equals("C1")){
				item.txt_clearance_type.setBackgroundResource(R.drawable.bg_light_green);
				item.txt_clearance_type.setTextColor (Color.parseColor("#000000"));
				item.txt_clearance_type.setText(" C1 ");
			}else if(declarationModel.getClearanceType().equals("C2")){
				item.txt_clearance_type.setBackgroundResource(R.drawable.bg_light_green02);
				item.txt_clearance_type.setTextColor (Color.parseColor("#000000"));
				item.txt_clearance_type.setText(" C2 ");
			}else if(declarationModel.getClearanceType().equals("C3")){
				item.txt_clearance_type.setBackgroundResource(R.drawable.bg_light_red);
				item.txt_clearance_type.setTextColor (Color.parseColor("#000000"));
				item.txt_clearance_type.setText(" C3 ");
			}else if(declarationModel.getClearanceType().equals("RL")){
				item.txt_clearance_type.setBackgroundResource(R.drawable.bg_light_green03);
				item.txt_clearance_type.setTextColor (Color.parseColor("#FFFFFF"));
				item.txt_clearance_type.setText(" RL ");
			}			
		}else{
			item.txt_declare_type.setText(context.getString(R.string.not_registration));
			item.txt_declare_type.setTextColor (Color.parseColor("#9FA0A0"));
			item.txt_declare_type.setBackgroundResource(R.drawable.bg_light_gray02);
			
			item.txt_clearance_type.setBackgroundResource(R.drawable.bg_light_gray);
			item.txt_clearance_type.setTextColor (Color.parseColor("#FFFFFF"));
			item.txt_clearance_type.setText("NA");
		}

		// Set on every row, so recycled rows never keep another row's number.
		item.txt_declare_num.setText(declarationModel.getDeclareNum());
        
        // Five codes are mapped ("0", "1", "2", "3", "-1"); any other value leaves the inspection
        // label with whatever text and colours the reused view already had.
        if(declarationModel.getInspectionStatus().equals("0"))
        {
        	item.txt_inspection_status.setText(context.getString(R.string.no_post_mortem));
        	item.txt_inspection_status.setTextColor (Color.parseColor("#9FA0A0"));
        	item.txt_inspection_status.setBackgroundResource(R.drawable.bg_light_gray02);
        }           
        else if(declarationModel.getInspectionStatus().equals("1"))
        {
        	item.txt_inspection_status.setText(context.getString(R.string.inspection_completed_pass));
        	item.txt_inspection_status.setTextColor (Color.parseColor("#13ae67"));
        	item.txt_inspection_status.setBackgroundResource(R.drawable.bg_green02);
        }           
		else if(declarationModel.getInspectionStatus().equals("2"))
        {
        	item.txt_inspection_status.setText(context.getString(R.string.inspection_completed_fail));
        	item.txt_inspection_status.setTextColor (Color.parseColor("#c30d23"));
        	item.txt_inspection_status.setBackgroundResource(R.drawable.bg_red);
        }           
		else if(declarationModel.getInspectionStatus().equals("3"))
        {
        	item.txt_inspection_status.setText(context.getString(R.string.other_case));
        	item.txt_inspection_status.setTextColor (Color.parseColor("#9900FF"));
        	item.txt_inspection_status.setBackgroundResource(R.drawable.bg_puple);
        }    
		else if(declarationModel.getInspectionStatus().equals("-1"))
        {
        	item.txt_inspection_status.setText(context.getString(R.string.inspection));
        	item.txt_inspection_status.setTextColor (Color.parseColor("#F8B62D"));
        	item.txt_inspection_status.setBackgroundResource(R.drawable.bg_orange02);
        }                   
               
        // Stored so the holder travels with the row, though getView always rebuilds it.
        rowView.setTag(item);
	    return rowView;
    }

	/**********************************************************************
	*  EXPLANATION : List Item Set Add
	*       PARAMs : newItems - 추가할 항목 목록
	*      RETURN  : None
	***********************************************************************/
	public void addItems(ArrayList<DeclarationModel> newItems)
	{
		// A null or empty batch returns without changes and without a redraw.
		if( newItems != null && newItems.size() > 0 )
		{
			if (this.declareInfoList == null)
			{
				// Lazily created so that an adapter built with a null list can still receive
				// items.
				this.declareInfoList = new ArrayList<>();
			}

			this.declareInfoList.addAll(newItems);
			// Makes the ListView call getCount and getView again so the appended rows appear.
			super.notifyDataSetChanged();
		}
	}
}
