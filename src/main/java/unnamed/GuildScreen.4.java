package unnamed;

import game.MainMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// bag screen key handling: item action menus, quantity prompts and gem inlaying
public final class GuildScreen implements Command3, Scene
{

    private MainCanvas game = MainMIDlet.canvas;
    private static GuildScreen instance;
    private static String[][] texts;
    private int columns = 3;
    public ScrollList menu2;
    private boolean active = false;
    private boolean locked = false;
    private RichTextView dialog;
    public static ScrollList sharedMenu;
    private Image backgroundImage;
    private final String[] titles;
    public int currentTab;
    public static final String[] names;
    private static int counter;
    private static String[] messages;
    private ScrollList optionList;
    private ScrollList subMenu;
    public SlotState currentItem;
    public RichTextView infoView;
    private LoginForm panel;
    private Object effect;
    private TextField nameField;
    private int fieldIndex;
    private ScrollList actionMenu;
    private int actionIndex;
    TextField textField;
    private String[] lines;
    public int option;
    public int[] values;
    public Vector[] groups;
    public int selectedRow;
    public static int posX;
    public static int posY;
    public static String lastMessage;
    public String inputText2;
    public boolean active2;
    public int selectedIndex;
    /**
     * The equipment half of an inlay pair; its owner is always cast to Equipment.
     */
    public SlotState currentPacket;
    /**
     * The gem half of an inlay pair.
     */
    public SlotState pendingPacket;
    /**
     * Bag cursor saved when equipment is picked first; line 448 sets it to 0 and line 160 to -1.
     */
    private int lastIndex;
    private static final int miniScale;
    private int clipX;
    private int clipY;
    /**
     * A key goes to the first active state in this order: comparison dialog, socket choice,
     * gem/equipment pairing, discard quantity, warehouse quantity, item action menu, then the bag
     * itself. Every state consumes the key and returns true. Only 16384 in the bag with no menu
     * open returns false, leaving it to the caller.
     */
    public final boolean handleKey3(int iKeyCode)
    {
        try {
        if (dialog != null)
        {
            switch (iKeyCode)
            {
            case 8192:
            case 16384:
                // While the dialog is open it takes every key: 8192 and 16384 close it, and other
                // keys go to the dialog.
                dialog = null;
                break;
            default:
                dialog.handleKey(iKeyCode);
                break;
            }
            return true;
        }
        // choosing the socket of the equipment to put the gem into
        if (active2)
        {
            switch (iKeyCode)
            {
            case 4:
               if(selectedIndex>0)selectedIndex--;
                break;

            case 32:
              // Keeps selectedIndex within 0..countSkills()-1 of the chosen equipment; line 79
              // keeps it at 0 or above.
              if(selectedIndex<((Equipment)currentPacket.getOwner()).countSkills()-1)selectedIndex++;
                break;

            default:
                break;
            case 256:
            case 8192:
                // An occupied socket is confirmed through a card carrying the gem, the equipment
                // and the socket index. Returning here leaves active2 and both slots set. An empty
                // socket is filled at once and the state is reset.
                if (((Equipment)currentPacket.getOwner()).skills[selectedIndex] > 0)
                {
                    InfoCard messageCard;
                    (messageCard = new InfoCard("是否确定进行宝石替换")).addCommand(4, "sDis");
                    messageCard.setBackCommand(25, "!back");
                    messageCard.setAttr("choose_besetstone", pendingPacket);
                    messageCard.setAttr("choose_beseteq", currentPacket);
                    messageCard.setAttr("beset_pos", new Integer(selectedIndex));
                    MainCanvas.showAlert(messageCard);
                    return true;
                }
                //替换宝石
                this.game.player.swapEquip(pendingPacket, currentPacket, selectedIndex);
                this.active2 = false;
                currentPacket = null;
                pendingPacket = null;
                selectedIndex = 0;
                break;
            case 16384:
                this.active2 = false;
                currentPacket = null;
                pendingPacket= null;
                break;
            }
            return true;
        }
        // one half of the gem/equipment pair is chosen, the other is picked from the bag
        if (currentPacket != null || pendingPacket != null)
        {
            switch (iKeyCode)
            {
            case 256:
            case 8192:
                // currentPacket is null when the gem was chosen first (line 449), so the selection
                // now is the equipment. Otherwise the equipment came first and the selection is
                // the gem.
                if (currentPacket == null) {
                    currentPacket = game.player.getSelected();//可能是装备
                    game.player.openMenu(-1);
                    game.player.listEmpty=1;
                    for (int i=0;i<game.player.rightItems.size();i++) {
                        SlotState st=(SlotState)game.player.rightItems.elementAt(i);
                        // There is no break, so the last entry whose owner id matches the chosen
                        // equipment wins. With no match the cursor keeps its value.
                        if (st.getOwner().id==currentPacket.getOwner().id) {
                            game.player.cursor=i;
                        }

                    }
                    // Rounds the cursor down to a multiple of 4 for the scroll position; for
                    // example, cursor 10 gives 8.
                    game.player.scrollRight=(game.player.cursor/4)<<2;

                    //pendingPacket 是宝石
                }  else {
                   pendingPacket=game.player.getSelected() ;//是宝石
                    game.player.openMenu(-1);
                    game.player.listEmpty=1;
                    // lastIndex was saved when the equipment was chosen first (line 458), so the
                    // bag returns to that equipment after the gem is picked.
                    game.player.cursor=lastIndex;
                    game.player.scrollRight=(game.player.cursor/4)<<2;
                }
                Equipment beseteq=(Equipment)currentPacket.getOwner();
                // preselect the first empty socket
                for(int b=0;b<beseteq.countSkills();b++){
                    if (beseteq.skills[b]==-1) {
                       selectedIndex=b;
                       break;

                    }


                }
                active2=true;
                break;
            case 16384:
                currentPacket = null;
                pendingPacket = null;
                // Cancelling drops both halves and the saved cursor.
                lastIndex=-1;
                this.game.player.openMenu(-1);
                break;
            default:
                this.game.player.handleKey(iKeyCode);
            }
            return true;
        }


        if (this.active)
            switch (iKeyCode)
            {
            case 256:
            case 8192:
                SlotState selected;
                Sprite2 owner = (
                                    selected = this.game.player.getSelected()
                                ).getOwner();
                // The typed quantity must not exceed what the bag holds of this slot and must be
                // nonzero. Either failure breaks out with active still true, so the prompt stays
                // open.
                if (this.game.inputValue > this.game.player.state.equipment.countOf(selected))
                {
                    this.game.showMessage("数量已经超过您包裹中的数量");
                    break;
                }
                 if (this.game.inputValue == 0) {

                    this.game.showMessage("请输入您需要丢弃的物品数量");
                    break;
                }

                this.active = false;
                // Skills use the measure word 本, everything else 件.
                InfoCard messageCard = new InfoCard(new StringBuffer().append("您确认要将这\u226eCfb8cff").append(this.game.inputValue).append("\u226fC").append(owner instanceof Skill?"本":"件").append(owner.name).append("全部丢弃吗？").toString());
                // Each owner type gets its own send command. Equipment sends bound flag, id,
                // quantity and slot count; cards and skills send name, quantity and slot count.
                // Any other owner type gets a card with only the back command.
                if (owner instanceof Equipment) {
                       messageCard.addCommand(1,
                                       ScreenManager.buildSendPt(true, 4, 14, new Object[] {
                                new Integer(selected.enabled?1:0),
                                new Integer(owner.id),
                                new Integer(this.game.inputValue),
                                new Integer(selected.count)
                            }));
                 } else if (owner instanceof Card) {
                     messageCard.addCommand(1,
                             ScreenManager.buildSendPt(true, 5, 2, new Object[] {
                                              owner.name ,
                                              new Integer(this.game.inputValue),
                                new Integer(selected.count)
                            }));
                 } else if (owner instanceof Skill) {
                     messageCard.addCommand(1,
                             ScreenManager.buildSendPt(true, 6, 2, new Object[] {
                                owner.name,
                                              new Integer(this.game.inputValue),
                                new Integer(selected.count)
                            }));
             }
                messageCard.setBackCommand(24, "!back");
                messageCard.setAttr("listener", this.game.player);
                MainCanvas.showAlert(messageCard);

                       this.game.stopInput();
                       active = false;
                       game.setInputVisible(false);
                break;

            case 16384:
                this.game.setInputVisible(false);
                active = false;
                break;
            default:
                this.game.handleInputKey(iKeyCode);
                break;
            }
        else if (this.locked) {
            switch (iKeyCode)
            {
            case 256:
            case 8192:
                SlotState selected = this.game.player.getSelected();
                if (this.game.inputValue > this.game.player.state.equipment.countOf(selected))
                {
                    this.game.showMessage("数量已经超过您包裹中的数量");
                    break;
                }
                else if (this.game.inputValue == 0) {
                    this.game.showMessage("请输入您需要放入仓库的物品数量");
                    break;
                }
                int count = this.game.inputValue;

                SlotState slotState= this.game.player.getSelected();
                DataBuffer temp = new DataBuffer();
                // Five ints are written in this order: asset id, kind, count, bound flag, slot
                // count. The single-item deposit at line 523 writes the same layout with count 1,
                // so keep both in step.
                temp.output.writeInt(slotState.getOwner().id);//<id>所操作的特定格子对应的asset ID
                temp.output.writeInt(slotState.getOwner().getKind() );
                temp.output.writeInt(count);  // <count> 要操作的asset数量
                temp.output.writeInt(slotState.enabled?1:0);
                temp.output.writeInt(slotState.count);
                Command2 m_this;
                ( m_this = new Command2((byte) 31, (byte) 6, this.game.player.level, 0, temp)).listener = this;
                ((GameFrameCanvas)this.game).wapConnection.send((Command2)m_this);
                m_this.setArgs(new Object[]{slotState,new Integer(count)});

                this.locked = false;
                this.game.stopInput();
                game.setInputVisible(false);
                new StringBuffer().append("__").append(slotState.getOwner().name).append("_").append(count).append("_").append(slotState.enabled).append("_").append(slotState.count).toString();
                break;
            case 16384:
                this.game.setInputVisible(false);
                locked = false;
                break;
            default:
                this.game.handleInputKey(iKeyCode);
                break;
            }
        }
        else if (this.menu2 != null)
        {
            switch (iKeyCode)
            {
            case 256:
            case 8192:
            case 8388608:
                if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[0]))
                {
                    Card card = (Card) this.game.player.getSelected().getOwner();
                    if (!this.game.player.getRole().canRecruit(card))
                    {
                        this.game.showMessage("这个道具不能使用或者您的等级还不能使用它");
                    }
                    else if (!((RiskScene)this.game.tabs[0]).canTrade)
                    {
                        this.game.showMessage("此场景不能使用道具");
                    }
                    else {
                         this.game.player.useItem(this.game.player.getSelected());
                    }
                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[1]))
                {
                    Equipment equip =(Equipment)this.game.player.getSelected().getOwner();
                    Role role = (Role) this.game.player.state;
                    // Stat 1 is compared with attribute 0, the level used by the other level
                    // checks here.
                    boolean levelOk = equip.getStat(1)<=role.getAttribute(0);

                    if (!levelOk)
                    {
                        this.game.showMessage("您的等级不够!");
                        this.menu2 = null;

                    }
                    else
                    {
                        Role userRole = this.game.player.getRole();
                       int role_grade = userRole.morale;
                        // jobFlags holds one character per morale value; '1' lets that class wear
                        // the item.
                        boolean morOk = equip.jobFlags[role_grade]=='1'?true:false;

                        if (!morOk)
                        {
                            this.game.showMessage("您不能装备这件武器");
                            this.menu2 = null;
                        }
                        else
                            if (equip.getStat(5) == -1) {
                                if (equip.getStat(2)==-2) {        //宝石
                                    this.game.showMessage("宝石不能装备");
                                } else {
                                    this.game.showMessage("此装备不能装备");
                                }
                                this.menu2 = null;

                        }
                        else
                        {
                            int indexPart;
                            int type = ( (Equipment) this.game.player.getSelected().getOwner()).getStat(5);
                            // Parts 11, 12 and 13 are not equipped here. The item is kept in
                            // currentItem and scene 1 takes over.
                            if (
                                (type != 11 && type != 12 && type != 13)
                            )
                            {
                                // In equip mode 2 with the shared menu open, the target part comes
                                // from the chosen slot rather than from the item's own part.
                                if (this.game.player.equipMode == 2 && sharedMenu != null) {
                                    indexPart = ItemSlotsHolder.partSlots[this.game.player.slotIndex];
                                }else {
                                    indexPart=equip.getStat(5);
                                }
                                // unbound equipment becomes bound when worn: ask first
                                if (this.game.player.getSelected().enabled==false) {
                                    InfoCard messageCard;
                                    (messageCard = new InfoCard("您穿上这件装备将会对这件装备绑定,是否装备?")).addOption(1, 0, "eBand");
                                    messageCard.setBackCommand(25,"!back");
                                    messageCard.setAttr("item",this.game.player.getSelected());
                                    messageCard.setAttr("menuObject",this);
                                   messageCard.setAttr("indexPart",new Integer(indexPart));

                                    MainCanvas.showAlert(messageCard);
                                    // Returning here skips line 546, so menu2 stays set while the
                                    // bind card is shown. The card carries the item, this screen
                                    // and the target part.
                                    return true;
                                }
                                this.equip(this.game.player.getSelected(),indexPart);
                            }
                            else
                            {
                                currentItem = this.game.player.getSelected();
                                this.switchScene(1);
                            }
                        }
                    }
                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[2]))
                {
                    this.active = true;
                    this.game.startInput();
                    this.game.setInputLabel("数量:");
                    int j = this.game.player.getSelected().index;
                    // The prompt starts at the slot's quantity capped at 99, the same 99 passed to
                    // setInputLayout.
                    this.game.inputValue = j > 99 ? 99 : j;
                    game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160 - MainMIDlet.fontHeight, 99);

                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[3]))
                {
                    Skill skill = (Skill) this.game.player.getSelected().getOwner();
                    // Skills of type 2 also check requiredLevel, and every skill checks stats[0]
                    // against the level.
                    if (skill.skillType == 2 && skill.requiredLevel > this.game.player.state.getAttribute(0))
                    {
                        this.game.showMessage("您的等级不够！");
                    }
                    else
                    {
                        int i1 = 0;
                        if (skill.stats[i1] > this.game.player.state.getAttribute(0))
                        {
                            this.game.showMessage("您的等级不够！");
                        }
                        else
                        {
                            if (this.game.player.getRole().hasSkill(skill))
                            {
                                this.game.showMessage("您已学了这个技能");
                            }
                            else
                            {
                                i1 = 2;
                                // Bit grade of stats[2] must be set for the faction check. For
                                // example, stats[2] = 5 (binary 101) lets grades 0 and 2 learn the
                                // skill and rejects grade 1. Line 406 runs the same test with
                                // morale against stats[1].
                                int j = (skill.stats[i1] >> this.game.player.getRole().grade) & 0x1;
                                if (j != 1)
                                {
                                    this.game.showMessage("您不能学习其他势力的技能");
                                }
                                else
                                {
                                    i1 = 1;
                                    j = (skill.stats[i1] >> this.game.player.getRole().morale) & 0x1;
                                    if (j != 1)
                                    {
                                        this.game.showMessage("您的职业不能学习这个技能");
                                    }
                                    else
                                    {
                                        DataBuffer temp = new DataBuffer();
                                        temp.output.writeInt(skill.id);
                                        Command2 m_this;
                                        ( m_this = new Command2((byte) 6, (byte) 3, this.game.player.level, 0, temp)).ready =false;
                                        m_this.listener = this;
                                        ((GameFrameCanvas)this.game).wapConnection.send((Command2) m_this);
                                    }
                                }
                            }
                        }
                    }
                }
                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[4]))
                {  // open an inlay socket
                    int t=( (Equipment) this.game.player.getSelected().getOwner()).getStat(2);
                    if(t==-2) {
                        this.game.showMessage("宝石不能开孔");
                    } else {
                        InfoCard messageCard;
                        (messageCard = new InfoCard("您是否要给这件装备开镶嵌孔")) .addOption(4, 0, "eOpen");
                        messageCard.setBackCommand(25,"!back");
                        SlotState selectedSlot = this.game.player.getSelected();
                        messageCard.setAttr("items", selectedSlot);
                        messageCard.setAttr("listener", this);
                        messageCard.setAttr("parame", selectedSlot);
                        MainCanvas.showAlert(messageCard);
                    }
                }

                else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[5]))
                {
                    Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                    int t=equipment.getStat(2);
                    if (t==-2) {  //宝石
                        this.game.showMessage("请选择您想把这个宝石镶嵌到哪个装备");
                        // A gem chosen first sets lastIndex to 0 and opens menu -9 to pick the
                        // equipment. The pairing branch above then runs with currentPacket null.
                        lastIndex=0;
                        pendingPacket=this.game.player.getSelected();
                        game.player.openMenu(-9);
                    } else {
                          // Equipment without sockets stops here. Returning skips line 546, so
                          // menu2 stays open.
                          if (equipment.skills==null || equipment.countSkills()==0){
                            String tip1="这件装备不能镶嵌";
                            this.game.showMessage(tip1);
                            return true;
                          }
                              this.game.showMessage("请选择您要在这件装备上镶嵌哪个宝石");
                                // The cursor is saved so the bag can return to this equipment once
                                // the gem is picked.
                                lastIndex=game.player.cursor;
                              currentPacket=this.game.player.getSelected();
                          game.player.openMenu(-8);
                    }

                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[6]))
                {
                    // compare with the equipment worn in the same part
                    Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                    // Label 6 is offered only when something is worn in this part (lines 580, 589,
                    // 603, 613), so currentEquip is not null when reached from those menus.
                    Equipment currentEquip = this.game.player.getRole().getBuilding(equipment.getStat(5));
                    StringBuffer tips = compareItems(currentEquip, equipment);
                    dialog = new RichTextView(tips.toString(),
                                              MainMIDlet.font, 126, 145);
                    dialog.setOrigin(60, 88);
                    dialog.setColor(0xFFF3D6);
                    GameFrameCanvas.frameCounter = 0;

                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[7])) {
                       SlotState selectedSlot = this.game.player.getSelected();
                       int typeId=-1;
                        // The menus offer labels 7 and 8 only for equipment and cards, so typeId
                        // -1 does not come from them.
                        if (selectedSlot.getOwner() instanceof Equipment) {
                             typeId=0;
                        } else if (selectedSlot.getOwner() instanceof Card) {
                            typeId=1;
                        }


                       sendItemRequest(typeId,selectedSlot.getOwner().id, selectedSlot.count,0,   selectedSlot.getOwner() );

                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[8])) {
                    SlotState selectedSlot = this.game.player.getSelected();
                    int typeId=-1;
                    if (selectedSlot.getOwner() instanceof Equipment) {
                        typeId=0;
                    } else if (selectedSlot.getOwner() instanceof Card) {
                        typeId=1;
                    }
                       int assetId=selectedSlot.getOwner().id;
                    int vipFlag=selectedSlot.enabled?1:0;
                    int count =  selectedSlot.count;
                    new StringBuffer().append("是否续费:").append(typeId).append(",").append(assetId).append(",").append(count).append(",").append(vipFlag).toString();
                    InfoCard   messageCard = new InfoCard("是否续费");
                   String sendCmd= ScreenManager.buildSendPt(false, 2, 53, new Object[] {
                            new Integer(typeId),
                            new Integer(assetId),
                            new Integer(vipFlag),
                        new Integer(count),
                          new Integer(0)
                    });
                    ((InfoCard)messageCard).addCommand(4, sendCmd);
                    // This command has the same fields as the confirm command except the last
                    // value. Confirm carries 0 and the back command carries 1, so the back command
                    // is also a request.
                    String sendCmd2= ScreenManager.buildSendPt(false, 2, 53, new Object[] {
                            new Integer(typeId),
                            new Integer(assetId),
                            new Integer(vipFlag),
                            new Integer(count),
                            new Integer(1)
                    });
                    messageCard.setBackCommand(25, sendCmd2);
                    messageCard.setAttr("listener", this);
                    MainCanvas.showAlert(messageCard);
                } else if (this.menu2.items[this.menu2.selected][0].equals(menuLabels[9])) {
                    SlotState slotState= this.game.player.getSelected();
                    if (slotState!=null) {
                       // a single item is sent at once, otherwise ask for the quantity
                       if (slotState.index==1) {
                            DataBuffer temp = new DataBuffer();
                              temp.output.writeInt(slotState.getOwner().id);//<id>所操作的特定格子对应的asset ID
                               temp.output.writeInt(slotState.getOwner().getKind() );
                               temp.output.writeInt(1);  // <count> 要操作的asset数量
                               temp.output.writeInt(slotState.enabled?1:0);
                           temp.output.writeInt(slotState.count);
                           Command2 m_this;
                           ( m_this = new Command2((byte) 31, (byte) 6, this.game.player.level, 0, temp)).listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.send((Command2)m_this);
                           m_this.setArgs(new Object[]{slotState,new Integer(1)});


                       }else {
                            this.game.startInput();
                            this.game.setInputLabel("数量:");
                            this.game.setInputLayout(game.player.listEmpty == 0 ? 120 : 120 - this.game.inputWidth, 160 - MainMIDlet.fontHeight, slotState.index);
                            this.game.setInputVisible(true);
                            this.game.inputValue = slotState.index;
                            this.game.inputWidth = 70+(MainMIDlet.padding<<1);
                            // locked sends the following keys to the warehouse deposit branch.
                            locked = true;
                       }
                    }
                }
                // Every handled label closes the menu, except the paths that return early.
                menu2 = null;
                break;

            case 16384:
                menu2 = null;
                break;
            default:
                menu2.handleKey(iKeyCode);
                break;

            }
        }
        else
            switch (iKeyCode) {
            case 256:
            case 8192:
            case 8388608:
                // build the action menu for the selected item
                if (this.game.player.getSelected() != null)
                {
                    new StringBuffer().append("选择装备的时间:").append(this.game.player.getSelected().getOwner().name).append(",").append(this.game.player.getSelected().count).toString();
                    if (this.game.player.getSelected().getOwner() instanceof Equipment)
                    {
                        if (this.game.player.mode == -1)
                        {
                            Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                                         int t=equipment.getStat(5);
                                // Parts 11 to 13 get only labels 1, 2 and 9, whatever the count or
                                // worn state.
                                if  (t==11||t==12||t==13) {
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1],menuLabels[2],menuLabels[9]});
                                    return true;
                                }

                            // A positive count adds labels 7 and 8. Label 6 is added only for
                            // non-gems with something already worn in the same part.
                            if (this.game.player.getSelected().count > 0) {
                                if (equipment.getStat(2)==-2 ||
                                    this.game.player.getRole().getBuilding(equipment.getStat(5)) == null)
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5], menuLabels[7],menuLabels[8],menuLabels[9]});
                                else
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5], menuLabels[6], menuLabels[7],menuLabels[8],menuLabels[9]});
                            }
                            else {
                                if (equipment.getStat(2)==-2 ||
                                    this.game.player.getRole().getBuilding(equipment.getStat(5)) == null)
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5],menuLabels[9]});
                                else
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[2], menuLabels[4], menuLabels[5], menuLabels[6],menuLabels[9]});
                            }
                        }
                        else
                        {
                            // Outside mode -1 the menu never has labels 2, 4 or 5.
                            Equipment equipment = (Equipment) this.game.player.getSelected().getOwner();
                            int due= equipment.getStat(5);
                            if (this.game.player.getSelected().count > 0) {
                                if ( this.game.player.getRole().getBuilding(due) == null)
                                 {
                                    this.menu2 = new ScrollList(new String[]
                                    {menuLabels[1], menuLabels[7],menuLabels[8],menuLabels[9]});
                                } else {
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[6], menuLabels[7], menuLabels[8], menuLabels[9]});
                                }
                            }
                            else {
                                if (this.game.player.getRole().getBuilding(due) == null)
                                 {
                                    this.menu2 = new ScrollList(new String[]
                                    {menuLabels[1], menuLabels[9]});
                                } else {
                                    this.menu2 = new ScrollList(new String[]
                                                                {menuLabels[1], menuLabels[6],menuLabels[9]});
                                }
                            }

                        }


                    }
                    else if (this.game.player.getSelected().getOwner() instanceof Card)
                    {
                        // Cards always get labels 0, 2 and 9, plus labels 7 and 8 when count is
                        // positive.
                        if (this.game.player.getSelected().count > 0) {
                            this.menu2 = new ScrollList(new String[]
                                                        {menuLabels[0], menuLabels[2],menuLabels[7],menuLabels[8],menuLabels[9]});
                        } else
                        this.menu2 = new ScrollList(new String[]
                                                    {menuLabels[0],menuLabels[2],menuLabels[9]});
                                    }
                    else if (this.game.player.getSelected().getOwner() instanceof Skill) {
                        this.menu2 = new ScrollList(new String[]
                                                    {menuLabels[3],menuLabels[2],menuLabels[9]});
                    }
                }
                break;

            case 16384:
                // Back clears the shared menu and is reported as unhandled either way.
                if (sharedMenu != null) {
                    sharedMenu = null;
                    return false;
                }
                return false;

            case 524288:
            case 2097152:
            case 33554432:
            case 134217728:
                Sprite2 owner;
                // A shortcut is bound only for a non-skill owner of kind 1 that ShopScreen.isBound
                // does not report.
                if ( (owner = this.game.player.getSelected().getOwner()) != null && owner.getKind() == 1 && !(owner instanceof Skill)
                    && !ShopScreen.isBound(this.game.player.getSelected())) {
                    MainMIDlet.canvas.bindShortcut(iKeyCode, (owner).name, owner.getKind());
                }

                break;
            default:
                this.game.player.handleKey(iKeyCode);
                break;
            }


        return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }



}
